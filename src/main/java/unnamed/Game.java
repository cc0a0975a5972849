package unnamed;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import legend.MyMIDlet;
import javax.microedition.io.ConnectionNotFoundException;

/**
 * Full-screen canvas that also runs its own thread. Screen state lives in static fields, so every
 * Game instance shares one state machine.
 */
public final class Game extends FullCanvas implements Runnable {
	//~ Static fields/initializers ---------------------------------------------

	/**
	 * Face 0, style 0, size 8 are the system face, plain style and small size.
	 */
	/**
	 * System face, plain style, small size.
	 */
	/** 默认字体 */
	static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	static {
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		font.getHeight();
		int[] shadeColors = { 0, 5066061, 10066329, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 10066329, 5066061, 0 };
	}
    static int state = 0;
	static int subState;
	/**
	 * State saved by hideNotify before the pause screen.
	 */
	private static int defaultState;
	private static int loadFailed;
	/**
	 * 当前的UI显示界面
	 */
	static int currentScreen;
	static int mode;
	static int innStep;
	static int tavernStep;
	static int battleResult;
	static int battleListIndex;
	static int battleListRow;
	private static String helpText = "魔女晶书的降临使得三界瞬间一片混乱，唐僧在观音的指点下前往西天用真爱感化晶书，西天娶晶的故事由此上演。颠覆式的剧情设置，轻松休闲的游戏模式，令人喷饭的爆笑对白，唯美浪漫的故事结局，相信本作将带给您完美的游戏体验。@操作说明：@左软键：确定/弹出菜单；右软键：返回/关闭菜单；方向键和数字2468键：控制方向移动；数字5键/中心键：确定，与人物对话，开宝箱。数字3键：切换队伍领队；*键：七十二变；数字0键：回城术；#键：雷神之怒";
	private static int helpPageLines = 5;
	private static int helpLastPage;
	private static int helpPage;
	private static int helpTextWidth = 200;

	private static String[] helpLines;
	private String[] contactInfo = new String[] { "西游伏魔录之唐僧娶妻", "示例网络", "科技公司", "客服电话:00000000", "客服邮箱：", "service@mail.example" };

	/** 展示文本 */
	static String message = "提示信息";

	private SplashScreen splash = new SplashScreen();

	/** 上一次的按键值 */
	private int lastKey;
	private Thread gameThread = new Thread(this);
	/**
	 * Four slots: 0 holds the previous key, 1 the key being handled, 2 the pending press and 3 the
	 * key carried into slot 0.
	 */
	static int[] keyBuffer = new int[4];
	static int frameCounter;
	/** 角色 Player  */
	static Player[] actors = new Player[1];
	/** 资源加载器对象 */
	static ResourceLoader assets;
	static Character[] heroes = new Character[3];
	/** 当前玩家 */
	static Player transformForm = new Player();
	/**
	 * 世界地图的 NPC数据 怪物
	 */
	static Npc[][] units = new Npc[2][15];
	static Npc talkTarget;
	static Block[] foes = new Block[3];
	static EffectSprite[] effectPool = new EffectSprite[6];
	static EffectSprite encounterEffect = new EffectSprite();
	static EffectSprite bonusEffect = new EffectSprite();
	static EffectSprite[] buttonPanels = new EffectSprite[6];
	static EffectSprite[] hitEffects = new EffectSprite[3];
	static Collision[] mapObjects;
	// 待绘制的对象
	/**
	 * Only the first drawCount rows are used.
	 */
	private static int[][] drawQueue = new int[50][3];
	private static int drawCount;
	static boolean battleRunning;
	static int foeCount;
	static int levelNumber;
	static int activeUnitIndex;
	static int victoryTicks;
	static boolean resultShowing;
	/**
	 * Reset to the identity mapping 0, 1, 2 and so on for every fight.
	 */
	static byte[] slots = new byte[3];
	private static int animTick;
	private static int tipIndex;
	private static int loadProgress;
	private static int loadStep = 1;
	private static long playStartMillis;
	private static long playEndMillis;
	private static int transitionCode;
	/**
	 * Entries are used directly as the next transition code, so they should be cover codes.
	 */
	private static int[] coverCodes = new int[] { 2, 4, 6, 8, 10 };
	static int animFrame = 0;
	private static int promptBlinkTicks;
	/**
	 * 0 means no fade. While it is above 0 a fade runs. 2 means held at full and 3 means finish
	 * and switch screens.
	 */
	static byte phase;
	static boolean freeCursor;
	static int[] spellCosts = new int[] { 0x1e, 0x32, 0x3c, 0x50, 100, 0x1e, 0x32, 60, 90, 120, 30, 50, 60, 100, 150 };
	static int tickCount = 0;
	private static int goodsCount;
	private static int[] goodsRows = new int[20];
	static int countdownTicks = 0;
	private static int taskBlinkTicks;
	private static int promptFrame = 0;
	static int coinCount;
	static int scoreCount;
	private static int recordIndex;
	static boolean dirty = false;
	static int countdownSeconds = 480;
	static boolean countdownRunning;
	private static int speakerIndex;
	private static int[] fadeOverlay;
	/**
	 * Overlay alpha, 0 to 255 in steps of 15.
	 */
	private static int alphaLevel = 0;
	private static boolean fadingOut;
	static boolean fadingToBlack;
	private static int frameTicks = 0;
	static int shakeStepX;
	static int shakeStepY;
	static int shakeFramesX;
	static int shakeFramesY;
	private static int previousScreen;
	private static int loadTarget;
	static int[] partyRoles;
	static int historySpacing = -5;
	static boolean encounterPlaying;
	/**
	 * Per-track index into openingScript for the opening script.
	 */
	private static int[] trackPositions = new int[6];
	/**
	 * Per-track tick counter for hold entries.
	 */
	private static int[] trackHoldTicks = new int[6];
	private static short[][][] openingScript = new short[][][] { { { 1, 3, 24 }, { 2, 3, 2, 0, 105 }, { 3, 1, 30, 0 }, { 1, 1, 30 }, { 3, 1, 20, 1 }, { 1, 1, 10 }, { 3, 1, 5, 2 }, { 1, 1, 10 }, { 4, 2, -4, 0, 70 }, { 2, 2, -4, 0, 40 }, { 0, 2, 30 }, { 0, 2, 50 } }, { { 1, 3, 18 }, { 2, 3, 4, 0, 500 }, { 1, 3, 0x1f4 } }, { { 1, 3, 6 }, { 2, 3, 4, 0, 500 }, { 1, 3, 0x1f4 } }, { { 1, 3, 12 }, { 2, 3, 4, 0, 500 }, { 1, 3, 0x1f4 } }, { { 0, 1, 170 }, { 1, 3, 100 } }, { { 2, 3, 4, 0, 350 }, { 2, 2, -4, 0, 0x87 }, { 1, 2, 20 }, { 0, 2, 0x1f4 } } };
	private static String[] tipLines;
	static String[] creditLines;
	static int textScroll;
	private int slotIndex;
	private int slotChoice;
	private static int tavernChoice;
	private static int coinCost = 2000;
	private static int restTicks;
	static int innChoice;
	private static boolean exitRequested;
	/**
	 * This holds the square size (0 to 20) in cases 5 and 6, and the arc angle (0 to 360) in cases
	 * 7 and 8.
	 */
	private int coverSize;
	/**
	 * When set, a completed cover runs leaveWonFight.
	 */
	private static boolean victoryExitPending;
	/**
	 * When set, and victoryExitPending is not, a completed cover runs leaveFledFight.
	 */
	private static boolean fleeExitPending;
	/**
	 * This holds 0 to 255 and is stepped by 25 in fade transitions 9 and 10.
	 */
	private static int alphaValue;
	static int difficulty;
	private static int prologueStep;
	private static boolean prologueAdvancing;
	private static int prologueTicks;
	private static int flashFrame;
	private static int skillBackOffset;
	private static int spellsPerHero = 5;
	static int memberCount;
	/**
	 * Holds the enemy type chosen for each fight slot, foeCount entries long.
	 */
	private static byte[] foeTypes;
	static int[] heroPositions = new int[] { 205, 210, 200, 164, 210, 256 };
	static int[] hiddenNpcFlags = new int[10];
	// Set by GameData for counting tasks: one entry per NPC type 29 to 50, and a stage marker.
	static byte[] defeatedFlags = new byte[22];
	static int stageFlag;
	static String[][] textTable = null;
	public static String[][] dialogTable = null;
	private static int currentTextIndex;
	private static String pendingText;
	private static String currentLine;
	private static int linesPerPage;
	private static int pageIndex;
	private static int lineIndex = 0;
	private static int charCount = 0;
	private static boolean pageShown;
	private static int dialogLineCount;
	private static String[] dialogLines = new String[20];
	private static boolean dialogOpen;
	static int queuedDialog = -1;
	private static int bannerAlpha;
	private static Image bannerImage;
	private static Graphics bannerGraphics;
	private static boolean bannerDone;
	private static boolean bannerFadingOut;
	private static long bannerShownAt;
	private static int colorKey = 1193046;
	//~ Constructors -----------------------------------------------------------

	/**
	 * Creates a new Game object, initializing all static resources and setting up the thread.
	 */
	public Game() {
		// Assigned first so the static stage reference already points at this canvas when
		// setScreenState runs and the thread starts.
		SpriteObject.stage = this;
		setScreenState(0);
		gameThread.start();
		initObjects();
		setFullScreenMode(true);
		ResourceLoader.magicIcons[25] = ResourceLoader.loadImage(12, "mg25");
		ResourceLoader.magicIcons[16] = ResourceLoader.loadImage(12, "mg16");
		Weather.initParticles(60);
	}

	private static void drawBonusEffect(Graphics g) {
		if (bonusEffect.active) {
			bonusEffect.loopFrame();
			bonusEffect.drawTimed(g);
		}
	}

	/**
	 * Sets the game screen state, handling initialization for new screens.
	 *
	 * @param newState the new screen state to transition to
	 */
	public static void setScreenState(int newState) {
		// state 7 is the loading screen; while it runs, screens are entered directly
		if (state == 7) {
			enterState(newState);
			return;
		}
		switch(newState) {
			// Values not listed, such as 7, negatives or anything above 12, leave state unchanged.
			default:
				break;
			case 0:
			case 1:
			case 2:
			case 3:
			case 6:
			case 8:
			case 10:
			case 12:
				enterState(newState);
				return;
			case 4:
			case 5:
				// Screens 4 and 5 go through loading state 7 first. loadTarget records which
				// screen the loader was started for.
				loadTarget = newState;
				state = 7;
				tipIndex = -1;
				// A load already in progress is not restarted, so a second request only retargets
				// loadTarget.
				if (!ResourceLoader.loading) {
					assets.startLoading(newState);
				}
				break;
			case 9:
			case 11:
				enterState(newState);
				return;
		}
		return;
	}

	public static void changeMode(int screen) {
		// The screen being left is kept in previousScreen before currentScreen is overwritten.
		previousScreen = currentScreen;
		currentScreen = screen;
		ResourceLoader.enterScreen(screen);
		bonusEffect.active = false;
		Player.walking = false;
	}

	public static void setBattleMode(int newMode) {
		mode = newMode;
		ResourceLoader.enterBattleMode(newMode);
	}

	static void startScene(int x, int y, int group, int trap) {
		// Sets state to 4 directly, without enterState, so the camera setup and image release in
		// case 4 are not run here.
		Session.setFocus(x, y, group, trap);
		currentScreen = 12;
		state = 4;
	}

	private static void enterState(int newState) {
		// The byte cast means values above 127 would wrap to negatives. The states used here are 0
		// to 12.
		state = (byte) newState;
		switch(newState) {
			default:
				break;
			case 0:
				break;
			case 3: {
				for (int i = 0;i < ResourceLoader.anyKeyImages.length;i++) {
					ResourceLoader.anyKeyImages[i] = null;
				}
				ResourceLoader.resetResources();
				ResourceLoader.loadMenuImages();
				// Phase 2 advances to 3 on returning to the menu. Other phases are kept.
				if (phase == 2) {
					phase = 3;
				}
				for (int i = 0;i < Inventory.triggered.length;i++) {
					// -1 marks a script not yet started. Case 4 tests triggered[0] against it.
					Inventory.triggered[i] = -1;
					Session.flags[i] = -1;
				}
				for (int i = 0; i < Collision.eventFlags.length; i++) {
					Collision.eventFlags[i] = -1;
				}
				break;
			}
			case 4: {
				// This position is overwritten a few lines below; only the last assignment before
				// initView counts.
				if (transformForm.active) {
					Camera.viewX = transformForm.posX - 120;
					Camera.viewY = transformForm.posY - 160;
				}
				ResourceLoader.logoImages[0] = null;
				ResourceLoader.logoImages[1] = null;
				ResourceLoader.phizImage = null;
				ResourceLoader.unloadMenuImages();
				// Offsets 120 and 160 place the followed actor that far right of and below the
				// view origin. For example, posX 300 and posY 400 give a view of 180, 240.
				Camera.viewX = actors[0].posX - 120;
				Camera.viewY = actors[0].posY - 160;
				if (transformForm.active) {
					// The player's image is loaded lazily by group and only when its slot is still
					// null.
					if (ResourceLoader.actorImages[transformForm.group] == null) {
						ResourceLoader.actorImages[transformForm.group] = ResourceLoader.loadImage(0, "p" + transformForm.group);
					}
					Camera.viewX = transformForm.posX - 120;
					Camera.viewY = transformForm.posY - 160;
				}
				// With slot 0 empty and selected id 1, a fixed view replaces the actor-based one.
				if (Inventory.triggered[0] == -1 && Camera.getSceneId() == 1) {
					Camera.viewX = 0x86;
					Camera.viewY = 0x76;
				}
				// Runs after every override above, so it sees the final viewX and viewY.
				Camera.initBuffer();
				break;
			}
			case 5: {
				ResourceLoader.menuCursor = 0;
				break;
			}
			case 8: {
				for (int i = 0;i < ResourceLoader.anyKeyImages.length;i++) {
					// File names follow the slot index: anykey0, anykey1 and so on, one for each
					// array entry.
					ResourceLoader.anyKeyImages[i] = ResourceLoader.loadImage(3, "anykey" + i);
				}
				break;
			}
			case 9: {
				String storyText = "\u5343\u767e\u5e74\u6765\uff0c\u4e09\u754c\u4e00\u76f4\u5904\u4e8e\u76f8\u5bf9\u7684\u548c\u5e73\u4e0e\u5b89\u5b81\u4e4b\u4e2d\u3002\u76f4\u5230\u6709\u4e00\u5929\uff0c\u9b54\u5973\u6676\u4e66\u4ece\u5929\u800c\u964d\uff0c\u5947\u5f02\u7684\u9b54\u6cd5\u4f7f\u4f5b\u7956\u5982\u6765\u4e5f\u88ab\u9b45\u60d1\uff0c\u4e00\u65f6\u95f4\u5929\u5730\u5927\u4e71\uff0c\u4e09\u754c\u98ce\u96e8\u98d8\u6447\uff0c\u6ca1\u6709\u4eba\u77e5\u9053\u8fd9\u4e00\u5207\u7684\u539f\u56e0\u3002\u5728\u8fd9\u5371\u96be\u65f6\u523b\uff0c\u89c2\u97f3\u6765\u5230\u51e1\u95f4\u5bfb\u627e\u4e00\u4e2a\u7279\u6b8a\u7684\u4eba\u2026\u2026";
				// Wrapped to 180 pixels in the small system font, with '@' as the forced line
				// break.
				creditLines = ResourceLoader.wrapText(storyText, font, 180, '@');
				ResourceLoader.logoImages[0] = ResourceLoader.loadImage(3, "introduce");
				ResourceLoader.logoImages[1] = ResourceLoader.loadImage(3, "introduce1");
				textScroll = 0;
				for (int i = 0;i < ResourceLoader.skillImages.length;i++) {
					ResourceLoader.skillImages[i] = null;
				}
				for (int i = 0;i < 3;i++) {
					// Releases actor images 31 to 33, then 50 on the next line.
					ResourceLoader.actorImages[i + 31] = null;
				}
				ResourceLoader.actorImages[50] = null;
				ResourceLoader.phizImage = null;
				break;
			}
			case 10: {
				ResourceLoader.resetActors();
				ResourceLoader.loadLogoImages();
				Cutscene.start();
				ResourceLoader.phizImage = ResourceLoader.loadImage(3, "phiz");
				ResourceLoader.magicIcons[3] = ResourceLoader.loadImage(12, "mg3");
				assets.loadActorFrames();
				assets.loadRoleData();
				assets.loadEffectData();
				// Image 4 is skipped because no unit below uses group 4.
				for (int i = 0;i < 6;i++) {
					if (i != 4) {
						ResourceLoader.loadActorImage(i);
					}
				}
				ResourceLoader.loadActorImage(50);
				// Maps unit slots 0 to 5 to the groups loaded above. Slot 4 gets group 5 and slot
				// 5 gets group 50.
				int[] actorIds = {
					0, 1, 2, 3, 5, 50
				};
				for (int i = 0;i < 6;i++) {
					// units[0][0] to units[0][5] must already exist here, or this loop throws a
					// NullPointerException.
					units[0][i].posX = -20;
					units[0][i].posY = 200;
					units[0][i].status = 1;
					units[0][i].setFrameOffset(3);
					units[0][i].nextFrameOffset = 3;
					units[0][i].group = actorIds[i];
				}

				// Set after the loop so it overrides the shared starting x of -20.
				units[0][4].posX = 135;
				break;
			}
			case 11: {
				Camera.setSceneId(0);
				String prologueText;
				// Only step 0 shows the long opening text. Every other step shows the short one.
				if (prologueStep == 0) {
					prologueText = "\u5f53\u524d\u6240\u672a\u6709\u7684\u5927\u707e\u96be\u6beb\u65e0\u9884\u5146\u7684\u964d\u4e34\u4e4b\u65f6\uff0c\u5929\u5730\u77ac\u95f4\u4fbf\u5904\u4e8e\u6bc1\u706d\u7684\u8fb9\u7f18\u3002\u5371\u673a\u65f6\u523b\uff0c\u5728\u5982\u6765\u4f5b\u7956\u7684\u5927\u96c4\u5b9d\u6bbf\u4e4b\u4e0a\uff0c\u4e00\u573a\u60ca\u5929\u52a8\u5730\u7684\u6218\u6597\u4e5f\u6b63\u5728\u4e0a\u6f14......";
				} else {
					prologueText = "\u800c\u5728\u8fd9\u4e4b\u524d.....";
				}
				creditLines = ResourceLoader.wrapText(prologueText, font, 180, '@');
				// Each of rows 0 to 2 receives five values, so items needs at least three
				// rows of length five.
				Player.items[0][0] = 3;
				Player.items[0][1] = 1;
				Player.items[0][2] = 0;
				Player.items[0][3] = 148;
				Player.items[0][4] = 3;
				Player.items[1][0] = 7;
				Player.items[1][1] = 2;
				Player.items[1][2] = 0;
				Player.items[1][3] = 152;
				Player.items[1][4] = 3;
				Player.items[2][0] = 9;
				Player.items[2][1] = 3;
				Player.items[2][2] = 0;
				Player.items[2][3] = 154;
				Player.items[2][4] = 3;
				assets.loadShopData();
				break;
			}
		}
		return;
	}

    // Dispatches the latest key press according to the current state.
    private void processKey()
    {
        // Each pass moves the pending press in slot 2 into slot 1, the key handled now, and slot 3
        // into slot 0, read as the previous key. Clearing slot 2 means a press is handled only
        // once. Slot 3 is not cleared here, so handlers that must not see it again clear it
        // themselves.
        keyBuffer[1] = keyBuffer[2];
        keyBuffer[0] = keyBuffer[3];
        keyBuffer[2] = 0;
        // Any exception is printed and discarded. The key is lost because slot 2 was already
        // cleared.
        try
        {
            switch(state)
            {
                // State 10 and any state without a case take no input.
                case 10:
                default:
                    return;

                case 0:
                    SplashScreen.start();
                    break;

                case 1:
                    // Only the first press of 5 or 6 counts, because it sets fadingToBlack. Key 6
                    // enters with volume 0 and key 5 with volume 60. Both move phase to 3.
                    if(!fadingToBlack)
                    {
                        switch(keyBuffer[1])
                        {
                            case 6:
                                SoundPlayer.volume = 0;
                                phase = 3;
                                fadingToBlack = true;
                                break;

                            case 5:
                                SoundPlayer.volume = 60;
                                phase = 3;
                                fadingToBlack = true;
                                break;
                        }
                    }
                    break;

                case 2:
                    switch(keyBuffer[1])
                    {
                        case 1:
                            difficulty = ResourceLoader.previousWrapIndex(0, 2, difficulty);
                            break;

                        case 2:
                            difficulty = ResourceLoader.nextWrapIndex(0, 2, difficulty);
                            break;

                        case 5:
                            phase = 3;
                            fadingToBlack = true;
                            break;

                        case 6:
                            difficulty = 0;
                            setScreenState(3);
                            break;
                    }
                    break;

                case 3:
                    if(phase == 0)
                    {
                        int key = keyBuffer[1];
                        // A nonzero transitionCode means a transition is already pending, so menu
                        // input is ignored until it is cleared. Starting a transition picks
                        // transitionCode from coverCodes, restarts animFrame and stores the target
                        // in defaultState. coverCodes must not be empty.
                        if(transitionCode == 0)
                        {
                            switch(subState)
                            {
                                case 0:
                                    switch(key)
                                    {
                                        case 1:
                                            ResourceLoader.decrementCursor(0, 4);
                                            break;

                                        case 2:
                                            ResourceLoader.incrementCursor(4, 0);
                                            break;

                                        case 5:
                                            switch(ResourceLoader.menuCursor)
                                            {
                                                case 0:
                                                    if(transitionCode == 0)
                                                    {
                                                        ResourceLoader.loadTime();
                                                        transitionCode = coverCodes[ResourceLoader.randomInt(0, coverCodes.length - 1)];
                                                        animFrame = 0;
                                                        defaultState = 2;
                                                        slotIndex = 0;
                                                        loadFailed = 0;
                                                    }
                                                    break;

                                                case 1:
                                                    subState = 7;
                                                    break;

                                                case 2:
                                                    if(transitionCode == 0)
                                                    {
                                                        transitionCode = coverCodes[ResourceLoader.randomInt(0, coverCodes.length - 1)];
                                                        animFrame = 0;
                                                        defaultState = 5;
                                                    }
                                                    break;

                                                case 3:
                                                    if(transitionCode == 0)
                                                    {
                                                        transitionCode = coverCodes[ResourceLoader.randomInt(0, coverCodes.length - 1)];
                                                        animFrame = 0;
                                                        defaultState = 4;
                                                        helpLines = ResourceLoader.wrapText(helpText, font, helpTextWidth, '@');
                                                        // helpLastPage ends as the last page index, the line
                                                        // count divided by helpPageLines and rounded up, minus
                                                        // one. For example, 10 lines with helpPageLines 4 give 2,
                                                        // and 8 lines give 1. helpPageLines must not be zero. With
                                                        // no lines at all the result is -1.
                                                        if(helpLines.length % helpPageLines == 0)
                                                        {
                                                            helpLastPage = helpLines.length / helpPageLines - 1;
                                                        } else
                                                        {
                                                            helpLastPage = helpLines.length / helpPageLines;
                                                        }
                                                    }
                                                    break;

                                                case 4:
                                                    setScreenState(12);
                                                    break;
                                            }
                                            break;
                                    }
                                    break;

                                case 2:
                                    if(loadFailed != 0)
                                    {
                                        if(key != 0)
                                        {
                                            loadFailed = 0;
                                        }
                                    } else
                                    {
                                        switch(key)
                                        {
                                            case 1:
                                                slotIndex = ResourceLoader.previousWrapIndex(0, 3, slotIndex);
                                                break;

                                            case 2:
                                                slotIndex = ResourceLoader.nextWrapIndex(0, 3, slotIndex);
                                                break;

                                            case 5:
                                                // timeRecord keeps two entries per slot, and the
                                                // first one is tested here. For example, slotIndex 2
                                                // reads index 4. A value of 1 opens the two-item
                                                // sub-menu; anything else goes straight to screen
                                                // state 2.
                                                if(ResourceLoader.timeRecord[slotIndex << 1] == 1)
                                                {
                                                    subState = 1;
                                                    slotChoice = 0;
                                                } else
                                                {
                                                    setScreenState(2);
                                                }
                                                break;

                                            case 6:
                                                if(transitionCode == 0)
                                                {
                                                    transitionCode = coverCodes[ResourceLoader.randomInt(0, coverCodes.length - 1)];
                                                    animFrame = 0;
                                                    defaultState = 0;
                                                }
                                                break;
                                        }
                                    }
                                    break;

                                case 1:
                                    switch(key)
                                    {
                                        case 1:
                                            slotChoice = ResourceLoader.previousWrapIndex(0, 1, slotChoice);
                                            break;

                                        case 2:
                                            slotChoice = ResourceLoader.nextWrapIndex(0, 1, slotChoice);
                                            break;

                                        case 5:
                                            switch(slotChoice)
                                            {
                                                case 0:
                                                    // Item 0 loads the chosen slot. Item 1 clears its
                                                    // record and returns to the slot list.
                                                    loadGame(slotIndex);
                                                    break;

                                                case 1:
                                                    ResourceLoader.clearTime(slotIndex);
                                                    subState = 2;
                                                    break;
                                            }
                                            break;

                                        case 6:
                                            subState = 2;
                                            break;
                                    }
                                    break;

                                case 3:
                                    switch(key)
                                    {
                                        case 3:
                                            if(SoundPlayer.volume == 0)
                                            {
                                            }
                                            break;

                                        case 4:
                                            if(SoundPlayer.volume != 0)
                                            {
                                                SoundPlayer.volume = 0;
                                            }
                                            break;

                                        case 6:
                                            if(transitionCode == 0)
                                            {
                                                transitionCode = coverCodes[ResourceLoader.randomInt(0, coverCodes.length - 1)];
                                                animFrame = 0;
                                                defaultState = 0;
                                            }
                                            ResourceLoader.menuCursor = 0;
                                            break;
                                    }
                                    break;

                                case 4:
                                    switch(key)
                                    {
                                        case 1:
                                        case 3:
                                            // helpPage is clamped to the range 0 to helpLastPage and
                                            // does not wrap. Keys 1 and 3 step back; keys 2 and 4
                                            // step forward.
                                            if(--helpPage < 0)
                                            {
                                                helpPage = 0;
                                            }
                                            break;

                                        case 2:
                                        case 4:
                                            if(++helpPage > helpLastPage)
                                            {
                                                helpPage = helpLastPage;
                                            }
                                            break;

                                        case 6:
                                            if(transitionCode == 0)
                                            {
                                                transitionCode = coverCodes[ResourceLoader.randomInt(0, coverCodes.length - 1)];
                                                animFrame = 0;
                                                defaultState = 0;
                                            }
                                            ResourceLoader.menuCursor = 0;
                                            break;
                                    }
                                    break;

                                case 5:
                                    switch(key)
                                    {
                                        case 6:
                                            // This back handler does not check transitionCode first,
                                            // so a pending transition is started over with a new
                                            // pick.
                                            transitionCode = coverCodes[ResourceLoader.randomInt(0, coverCodes.length - 1)];
                                            animFrame = 0;
                                            defaultState = 0;
                                            ResourceLoader.menuCursor = 0;
                                            break;
                                    }
                                    break;

                                case 6:
                                    handleExitKey(keyBuffer[1]);
                                    break;

                                case 7:
                                    // state -1 is set before openWebsite, so later passes fall
                                    // into the default case and ignore input.
                                    if(key == 5)
                                    {
                                        state = -1;
                                        openWebsite();
                                    }
                                    if(key == 6)
                                    {
                                        subState = 0;
                                    }
                                    break;
                            }
                        }
                        // animFrame advances by 2 on every phase 0 pass, including passes where
                        // input was ignored because a transition was pending.
                        animFrame += 2;
                    }
                    break;

                case 4:
                    int key = keyBuffer[1];
                    int prevKey = keyBuffer[0];
                    switch(currentScreen)
                    {
                        default:
                            return;

                        case 5:
                            // On screen 5 the first real key in phase 0 moves to phase 1. The
                            // return skips any later handling on that pass.
                            if(key != 0 && phase == 0)
                            {
                                phase = 1;
                                fadingToBlack = true;
                                return;
                            }
                            break;

                        case 18:
                            handleTavernKey(key);
                            keyReleased(key);
                            break;

                        case 19:
                            switch(key)
                            {
                                // The message stays until a key is pressed; any mapped key
                                // returns to screen 1.
                                case 0:
                                case -1:
                                    break;

                                default:
                                    currentScreen = 1;
                                    break;
                            }
                            keyReleased(key);
                            return;

                        case 17:
                            switch(innStep)
                            {
                                case 0:
                                    switch(key)
                                    {
                                        case 1:
                                            innChoice = ResourceLoader.previousWrapIndex(0, 1, innChoice);
                                            break;

                                        case 2:
                                            innChoice = ResourceLoader.nextWrapIndex(0, 1, innChoice);
                                            break;

                                        case 5:
                                        case 10:
                                            switch(innChoice)
                                            {
                                                case 0:
                                                    // A purchase goes through only when
                                                    // Player.gold covers coinCost; the cost is
                                                    // then taken through spendGold. innStep records
                                                    // the outcome: 1 for success, 2 for the refusal
                                                    // message. Key 10 confirms just as key 5 does.
                                                    if(Player.gold >= coinCost)
                                                    {
                                                        innStep = 1;
                                                        Player.spendGold(coinCost);
                                                        message = "\u7B2C\u4E8C\u5929";
                                                    } else
                                                    {
                                                        message = "\u91D1\u5E01\u4E0D\u8DB3";
                                                        innStep = 2;
                                                    }
                                                    break;

                                                case 1:
                                                    currentScreen = 0;
                                                    break;
                                            }
                                            break;

                                        case 6:
                                            currentScreen = 0;
                                            break;
                                    }
                                    break;

                                case 2:
                                    // Any key closes the result view. When the selected id is 13
                                    // and script 8 has not run, it is started on the way
                                    // out. No case handles innStep equal to 1, so keys are
                                    // ignored in that state.
                                    if(key != 0)
                                    {
                                        currentScreen = 0;
                                        if(Camera.getSceneId() == 13 && Inventory.triggered[8] == -1)
                                        {
                                            Inventory.trigger(8);
                                        }
                                    }
                                    break;
                            }
                            keyReleased(key);
                            break;

                        case 15:
                            if(key != 0)
                            {
                                changeMode(10);
                            }
                            // Clearing slot 3 here stops the next pass from seeing this key as the
                            // previous one.
                            keyBuffer[3] = 0;
                            break;

                        case 16:
                            if(key == 5)
                            {
                                changeMode(0);
                            }
                            keyReleased(key);
                            break;

                        case 3:
                            GameMenu.handleShopKey(key);
                            keyBuffer[3] = 0;
                            break;

                        case 13:
                            if(key != 0)
                            {
                                // showChestReward is checked first. If it is set, it sends play back to
                                // screen 1 and is cleared; the completion flag is only looked at
                                // when it is false. The return stops further handling on this
                                // pass.
                                if(Collision.showChestReward)
                                {
                                    currentScreen = 1;
                                    state = 4;
                                    Collision.showChestReward = false;
                                } else
                                if(GameData.isComplete())
                                {
                                    GameData.setComplete(false);
                                    changeMode(10);
                                }
                                return;
                            }
                            break;

                        case 9:
                            if(key == 7)
                            {
                                changeMode(1);
                            }
                            break;

                        case 0:
                        case 1:
                            // While the selected id is 1 and slot 0 holds -1, screens 0 and 1
                            // ignore all input.
                            if(Camera.getSceneId() == 1 && Inventory.triggered[0] == -1)
                            {
                                return;
                            }
                            handleMapKey(key, prevKey);
                            break;

                        case 2:
                            GameMenu.handleMainKey(key);
                            break;

                        case 6:
                        case 11:
                            advanceText(key);
                            keyBuffer[3] = 0;
                            break;

                        case 7:
                            Cutscene.handleInput(key);
                            keyBuffer[3] = 0;
                            break;
                    }
                    break;

                case 5:
                    handleBattleKey(keyBuffer[1]);
                    break;

                case 6:
                    // Leaving state 6 needs both the handled key to be 5 and the raw lastKey to be
                    // -5.
                    if(keyBuffer[1] == 5 && lastKey == -5)
                    {
                        state = defaultState;
                    }
                    break;

                case 8:
                    // Keys are ignored while fading out. Otherwise any key moves to screen state
                    // 3.
                    if(fadingOut)
                    {
                        return;
                    }
                    if(keyBuffer[1] != 0)
                    {
                        setScreenState(3);
                    }
                    break;

                case 9:
                    if(keyBuffer[1] == 6)
                    {
                        initGame();
                    }
                    break;

                case 11:
                    // Input is accepted only after prologueTicks reaches 60, and only while fadingToBlack
                    // is still false. fadingToBlack is then set and prologueTicks reset, so this fires
                    // once.
                    if(!fadingToBlack && prologueTicks >= 60)
                    {
                        phase = 3;
                        prologueAdvancing = true;
                        fadingToBlack = true;
                        prologueTicks = 0;
                    }
                    break;

                case 12:
                    handleExitKey(keyBuffer[1]);
                    break;
            }
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("input error , ex = ").append(exception).toString());
        }
    }

    /**
     * Exit is confirmed in two steps. The first key 5 only sets exitRequested. After that, key 5
     * sets state -1 and calls openWebsite, and key 6 sets state -1 without it. Before
     * confirmation, key 6 goes back to state 3 and clears the request. The exit paths leave
     * exitRequested set.
     */
    private static void handleExitKey(int key)
    {
        if(exitRequested)
        {
            switch(key)
            {
                default:
                    break;

                case 5:
                    state = -1;
                    openWebsite();
                    break;

                case 6:
                    state = -1;
                    break;
            }
            return;
        }
        switch(key)
        {
            default:
                break;

            case 5:
                exitRequested = true;
                break;

            case 6:
                state = 3;
                exitRequested = false;
                break;
        }
        return;
    }

    private static void drawOpening(Graphics g)
    {
        // The full 240x320 screen is first filled with 0xFFFF00. While fading out, nothing else is
        // drawn.
        g.setClip(0, 0, 240, 320);
        g.setColor(16776960);
        g.fillRect(0, 0, 240, 320);
        if(fadingOut)
        {
            return;
        }
        // Only the first six entries of units[0] are drawn, so that row must hold at least six.
        for(int i = 0; i < 6; i++)
        {
            if(units[0][i].hidden)
            {
                continue;
            }
            units[0][i].paint(g);
            // A frame of -1 means the unit has no icon above it.
            if(units[0][i].emotionIcon == -1)
            {
                continue;
            }

            int iconId = units[0][i].emotionIcon;

            int x = units[0][i].posX - units[0][i].width / 2;
            // The icon sits 34 pixels plus its own height above the unit's posY. Its left edge is
            // aligned with the unit's left edge, posX minus half the unit width.
            int y = (units[0][i].posY - 34) - ResourceLoader.phizImage.getHeight();
            GameMenu.frameTick++;
            // icon bobs up and down
            if(GameMenu.tickPhase(10) >= 5)
            {
                y += 2;
            }

            // phizImage is cut into three equal columns and the frame selects one. For example, a
            // width of 90 gives 30-pixel cells, and frame 2 starts at x 60.
            ResourceLoader.drawImageClipped(g, ResourceLoader.phizImage.getWidth() / 3 * iconId, 0, ResourceLoader.phizImage.getWidth() / 3, ResourceLoader.phizImage.getHeight(), x, y, ResourceLoader.phizImage);
        }

        drawBonusEffect(g);
        paintEffects(g);
        // Effects are painted before they are advanced, so each frame shows the state from the
        // previous update.
        updateEffects();
    }

    /**
     * Returns the first index in units[0] whose group equals group, or -1 when none does. Unlike the
     * drawing loop, it scans the whole row.
     */
    private static int findUnitByGroup(int group)
    {
        for(int j = 0; j < units[0].length; j++)
        {
            if(units[0][j].group == group)
            {
                return j;
            }
        }

        return -1;
    }
    private static int pauseDelay;

    /**
     * Draws the screen for the current state, then the fade overlay on top of it.
     */
    public final void paint(Graphics graphics) {
        try {
            graphics.setFont(font);
            switch (state) {
                case 0: {
                    SplashScreen.render(graphics);
                    break;
                }
                case 1: {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    // Subtraction binds tighter than >>, so this is (320 - height) / 2, which
                    // centres the image vertically. Anchor 17 is HCENTER | TOP, so x 120 centres
                    // it horizontally.
                    graphics.drawImage(ResourceLoader.musicImages[0], 120, 320 - ResourceLoader.musicImages[0].getHeight() >> 1, 17);
                    // The image is split in half: the left half goes in the bottom-left corner and
                    // the right half in the bottom-right, each 2 px from the edges.
                    ResourceLoader.drawImageClipped(graphics, 0, 0, ResourceLoader.musicImages[1].getWidth() / 2, ResourceLoader.musicImages[1].getHeight(), 2, 320 - ResourceLoader.musicImages[1].getHeight() - 2, ResourceLoader.musicImages[1]);
                    ResourceLoader.drawImageClipped(graphics, ResourceLoader.musicImages[1].getWidth() / 2, 0, ResourceLoader.musicImages[1].getWidth() / 2, ResourceLoader.musicImages[1].getHeight(), 240 - ResourceLoader.musicImages[1].getWidth() / 2 - 2, 320 - ResourceLoader.musicImages[1].getHeight() - 2, ResourceLoader.musicImages[1]);
                    break;
                }
                case 2: {
                    graphics.setClip(0, 0, 240, 320);
                    ++GameMenu.frameTick;
                    graphics.setColor(51183);
                    graphics.fillRect(0, 0, 240, 320);
                    ResourceLoader.drawImageClipped(graphics, 0, ResourceLoader.menuImages[1].getHeight() / 2, ResourceLoader.menuImages[1].getWidth(), ResourceLoader.menuImages[1].getHeight() / 2, (240 - ResourceLoader.menuImages[1].getWidth()) / 2, 28, ResourceLoader.menuImages[1]);
                    graphics.drawImage(ResourceLoader.gameLevelImages[1], 120, 26, 17);
                    for (int i = 0; i < 3; ++i) {
                        graphics.drawImage(ResourceLoader.gameLevelImages[0], 120, 78 + i * 60, 17);
                        // gameLevelImages[2] is a strip of six equal rows. Rows 0 to 2 are the
                        // three entries and rows 3 to 5 their alternates.
                        ResourceLoader.drawImageClipped(graphics, 0, i * ResourceLoader.gameLevelImages[2].getHeight() / 6, ResourceLoader.gameLevelImages[2].getWidth(), ResourceLoader.gameLevelImages[2].getHeight() / 6, 240 - ResourceLoader.gameLevelImages[2].getWidth() >> 1, 89 + i * 60, ResourceLoader.gameLevelImages[2]);
                        // The alternate row is drawn over the chosen entry only when tickPhase(10)
                        // is below 5, so it flickers from frame to frame.
                        if (difficulty != i || GameMenu.tickPhase(10) >= 5) continue;
                        ResourceLoader.drawImageClipped(graphics, 0, (3 + difficulty) * ResourceLoader.gameLevelImages[2].getHeight() / 6, ResourceLoader.gameLevelImages[2].getWidth(), ResourceLoader.gameLevelImages[2].getHeight() / 6, 240 - ResourceLoader.gameLevelImages[2].getWidth() >> 1, 89 + difficulty * 60, ResourceLoader.gameLevelImages[2]);
                    }
                    Game.drawFooterImages(graphics, 0);
                    break;
                }
                case 3: {
                    ++GameMenu.frameTick;
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(51183);
                    graphics.fillRect(0, 0, 240, 320);
                    switch (subState) {
                        case 0: {
                            graphics.setClip(0, 0, 240, 320);
                            for (int i = 0; i < 5; ++i) {
                                if (i == ResourceLoader.menuCursor) {
                                    // menuImages[1] holds two halves stacked vertically; the
                                    // selected button uses the lower half. menuImages[0] holds
                                    // five label rows, and buttons are 41 px apart.
                                    ResourceLoader.drawImageClipped(graphics, 0, ResourceLoader.menuImages[1].getHeight() / 2, ResourceLoader.menuImages[1].getWidth(), ResourceLoader.menuImages[1].getHeight() / 2, (240 - ResourceLoader.menuImages[1].getWidth()) / 2, 48 + i * 41, ResourceLoader.menuImages[1]);
                                    ResourceLoader.drawImageClipped(graphics, 0, i * ResourceLoader.menuImages[0].getHeight() / 5, ResourceLoader.menuImages[0].getWidth(), ResourceLoader.menuImages[0].getHeight() / 5, (240 - ResourceLoader.menuImages[0].getWidth()) / 2, 48 + i * 41, ResourceLoader.menuImages[0]);
                                } else {
                                    ResourceLoader.drawImageClipped(graphics, 0, 0, ResourceLoader.menuImages[1].getWidth(), ResourceLoader.menuImages[1].getHeight() / 2, (240 - ResourceLoader.menuImages[1].getWidth()) / 2, 48 + i * 41, ResourceLoader.menuImages[1]);
                                    ResourceLoader.drawImageClipped(graphics, 0, i * ResourceLoader.menuImages[0].getHeight() / 5, ResourceLoader.menuImages[0].getWidth(), ResourceLoader.menuImages[0].getHeight() / 5, (240 - ResourceLoader.menuImages[0].getWidth()) / 2, 48 + i * 41, ResourceLoader.menuImages[0]);
                                }
                                // Tiles repeat every 59 px and shift left by frameTick mod 59, so
                                // the strip scrolls 1 px per frame and wraps without a jump.
                                graphics.drawImage(ResourceLoader.menuImages[2], i * 59 - GameMenu.frameTick % 59, -14, 20);
                            }
                            break;
                        }
                        case 1: {
                            this.drawTimeTable(graphics, 10, 37, 50);
                            int menuY = 320 - ResourceLoader.recordImages[3].getHeight();
                            graphics.drawImage(ResourceLoader.recordImages[3], 92, menuY, 20);
                            switch (this.slotChoice) {
                                case 0: {
                                    graphics.drawImage(ResourceLoader.recordImages[4], 90, menuY - 4, 20);
                                    break;
                                }
                                case 1: {
                                    graphics.drawImage(ResourceLoader.recordImages[5], 94, menuY + 46, 20);
                                    break;
                                }
                            }
                            Game.drawFooterImages(graphics, 0);
                            break;
                        }
                        case 4: {
                            Game.drawHelpScreen(graphics);
                            break;
                        }
                        case 2: {
                            this.drawTimeTable(graphics, 10, 37, 50);
                            Game.drawFooterImages(graphics, 0);
                            break;
                        }
                        case 3: {
                            ResourceLoader.drawImageClipped(graphics, 0, ResourceLoader.menuImages[1].getHeight() / 2, ResourceLoader.menuImages[1].getWidth(), ResourceLoader.menuImages[1].getHeight() / 2, (240 - ResourceLoader.menuImages[1].getWidth()) / 2, 28, ResourceLoader.menuImages[1]);
                            ResourceLoader.drawImageClipped(graphics, 0, ResourceLoader.menuImages[0].getHeight() / 12 << 2, ResourceLoader.menuImages[0].getWidth(), ResourceLoader.menuImages[0].getHeight() / 12, (240 - ResourceLoader.menuImages[0].getWidth()) / 2, 27, ResourceLoader.menuImages[0]);
                            graphics.drawImage(ResourceLoader.musicSetImage, 120, 90, 17);
                            graphics.setColor(1250061);
                            // The track is 107 px wide from x 67. Covering the part past the
                            // volume leaves the level showing: volume 40 gives 107*40/100 = 42, so
                            // the cover starts at 109 and is 65 px wide.
                            graphics.fillRect(67 + 107 * SoundPlayer.volume / 100, 149, 107 - 107 * SoundPlayer.volume / 100, 8);
                            Game.drawFooterImages(graphics, 1);
                            break;
                        }
                        case 5: {
                            ResourceLoader.drawImageClipped(graphics, 0, ResourceLoader.menuImages[1].getHeight() / 2, ResourceLoader.menuImages[1].getWidth(), ResourceLoader.menuImages[1].getHeight() / 2, (240 - ResourceLoader.menuImages[1].getWidth()) / 2, 28, ResourceLoader.menuImages[1]);
                            // Row 2 of the five-row label strip is used as the title.
                            ResourceLoader.drawImageClipped(graphics, 0, ResourceLoader.menuImages[0].getHeight() / 5 << 1, ResourceLoader.menuImages[0].getWidth(), ResourceLoader.menuImages[0].getHeight() / 5, (240 - ResourceLoader.menuImages[0].getWidth()) / 2, 27, ResourceLoader.menuImages[0]);
                            for (int i = 0; i < this.contactInfo.length; ++i) {
                                graphics.setColor(0);
                                graphics.drawString(this.contactInfo[i], 120, 75 + i * (font.getHeight() + 1), 17);
                            }
                            Game.drawFooterImages(graphics, 1);
                            break;
                        }
                        case 7: {
                            graphics.setClip(0, 0, 240, 320);
                            graphics.drawImage(ResourceLoader.menuImages[3], 120, 0, 17);
                            graphics.setColor(-1);
                            String[] lines = new String[]{"\u4f60\u786e\u5b9a\u8981\u8bbf\u95ee\u6e38\u620f\u9891\u9053", "\u5e76\u9000\u51fa\u6e38\u620f\u5417\uff1f"};
                            for (int i = 0; i < lines.length; ++i) {
                                graphics.drawString(lines[i], 120, 80 + i * 22, 17);
                            }
                            int softKeyY = 320 - font.getHeight();
                            graphics.drawString("\u786e\u5b9a", 1, softKeyY, 20);
                            graphics.drawString("\u8fd4\u56de", 240 - font.stringWidth("\u9000\u51fa"), softKeyY, 20);
                            break;
                        }
                    }
                    this.drawTransition(graphics);
                    break;
                }
                case 4: {
                    this.drawCurrentScene(graphics);
                    break;
                }
                case 5: {
                    this.drawByMode(graphics);
                    break;
                }
                case 6: {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(16773120);
                    graphics.drawString("\u6682\u505c\u4e2d\uff0c\u6309\u4e2d\u5fc3\u952e\u7ee7\u7eed", 120, 160, 17);
                    break;
                }
                case 10: {
                    Game.drawOpening(graphics);
                    break;
                }
                case 11: {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(-1);
                    for (int i = 0; i < Game.creditLines.length; ++i) {
                        graphics.drawString(Game.creditLines[i], 30, 60 + i * font.getHeight(), 20);
                    }
                    break;
                }
                case 9: {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(ResourceLoader.logoImages[0], 0, 0, 20);
                    graphics.drawImage(ResourceLoader.logoImages[1], 240 - ResourceLoader.logoImages[1].getWidth() - 1, 320 - ResourceLoader.logoImages[1].getHeight() - 1, 20);
                    graphics.setClip(0, 100, 240, 200);
                    for (int i = 0; i < Game.creditLines.length; ++i) {
                        // Lines start below the screen at y 320 and scroll up through the clip
                        // band 100..300 set above.
                        Game.drawShadowText(graphics, Game.creditLines[i], 30, 320 - textScroll + i * font.getHeight(), 0xFFFFFF, 20);
                    }
                    break;
                }
                case 7: {
                    this.drawTipScreen(graphics);
                    break;
                }
                case 12: {
                    Game.drawExitDialog(graphics);
                    break;
                }
                case 8: {
                    graphics.setClip(0, 0, 240, 320);
                    // frameTick wraps at 16 in this state.
                    if (++GameMenu.frameTick >= 16) {
                        GameMenu.frameTick = 0;
                    }
                    graphics.drawImage(ResourceLoader.anyKeyImages[0], 0, 0, 20);
                    if (GameMenu.tickPhase(16) < 8) {
                        graphics.drawImage(ResourceLoader.anyKeyImages[2], 120, 269, 17);
                    }
                }
            }
            Game.drawFade(graphics);
            return;
        }
        catch (Exception exception) {
            System.out.println("paint error , ex = " + exception);
            return;
        }
    }

    private static void drawFade(Graphics graphics) {
        // The tip screen (state 7) never gets the overlay. Otherwise it is drawn only while fading
        // in (fadingToBlack) or out, and only once run has built it.
        if (state != 7 && phase > 0) {
            graphics.setClip(0, 0, 240, 320);
            if ((fadingOut || fadingToBlack) && fadeOverlay != null) {
                graphics.drawRGB(fadeOverlay, 0, 240, 0, 0, 240, 320, true);
            }
        }
    }

    /**
     * Game loop: fade step, then the update for the current state, then a synchronous repaint,
     * then a sleep to pace the frame.
     */
    public final void run() {
        while (state != -1) {
            long frameStart;
            try {
                frameStart = System.currentTimeMillis();
                this.processKey();
                try {
                    if (phase > 0) {
                        int[] overlay;
                        if (fadingToBlack) {
                            // The overlay darkens by 15 per tick, so 0 to 255 takes 17 ticks (17 *
                            // 15 = 255). Phase 2 means "held at full"; only phase 3 runs the
                            // screen switches below.
                            alphaLevel += 15;
                            if (alphaLevel >= 255) {
                                alphaLevel = 255;
                                if (phase != 3) {
                                    phase = 2;
                                }
                                if (phase == 3) {
                                    fadingToBlack = false;
                                    fadingOut = true;
                                    if (state == 10) {
                                        // Collection is requested before each screen switch,
                                        // giving the collector a chance to free the outgoing
                                        // screen's data first.
                                        System.gc();
                                        Game.setScreenState(8);
                                    }
                                    if (state == 1) {
                                        System.gc();
                                        Game.setScreenState(10);
                                    }
                                    if (state == 2) {
                                        System.gc();
                                        Game.setScreenState(11);
                                    }
                                    if (levelNumber == 27 && Camera.getSceneId() == 0) {
                                        System.gc();
                                        Game.setScreenState(11);
                                    }
                                    // prologueAdvancing runs a two-step sequence on successive fades. Step
                                    // 0 loads level 27 data, places three heroes at the
                                    // heroPositions pairs and enters play. Step 1 goes to the
                                    // scrolling credits (state 9).
                                    if (prologueAdvancing && prologueStep == 0) {
                                        prologueAdvancing = false;
                                        prologueStep = 1;
                                        foeCount = 1;
                                        levelNumber = 27;
                                        Camera.mapId = 10;
                                        ResourceLoader.loadTrackArrays(1);
                                        ResourceLoader.loadStringArray(2);
                                        ResourceLoader.equipNames = ResourceLoader.loadEquipNames(1);
                                        assets.loadActorFrames();
                                        assets.loadRoleData();
                                        assets.loadEffectData();
                                        memberCount = 4;
                                        heroes[0].setup(31, 0, heroPositions[0], heroPositions[1], 60, 0, 9999, 9999, 1000, 1000, 100, 200, 0, 10, 300, 45, 150);
                                        heroes[1].setup(32, 1, heroPositions[2], heroPositions[3], 60, 0, 9999, 9999, 1000, 1000, 100, 250, 0, 7, 3, 40, 100);
                                        heroes[2].setup(33, 2, heroPositions[4], heroPositions[5], 100, 0, 9999, 9999, 1000, 1000, 100, 150, 0, 8, 8, 35, 180);
                                        Game.setScreenState(5);
                                        System.gc();
                                    } else if (prologueAdvancing && prologueStep == 1) {
                                        prologueStep = 0;
                                        prologueAdvancing = false;
                                        Game.setScreenState(9);
                                        System.gc();
                                    }
                                }
                            }
                        }
                        // Fade-out mirrors the fade-in at 15 per tick. Reaching 0 ends the fade,
                        // so phase 0 and frameCounter restart the normal update cycle.
                        if (fadingOut && (alphaLevel -= 15) <= 0) {
                            alphaLevel = 0;
                            fadingOut = false;
                            frameCounter = 0;
                            phase = 0;
                            // The stage index is bounds-checked before it is used on stageStates.
                            if (GameData.getCurrentStage() < GameData.stageStates.length) {
                                GameData.checkCondition(GameData.getCurrentStage(), -1);
                            }
                        }
                        // Full-screen ARGB overlay filled with the current fade alpha.
                        int alpha = alphaLevel;
                        // One int per pixel of the 240x320 screen (240 * 320 = 76800). Only the
                        // alpha byte is set, so the overlay is black at the current fade level. It
                        // is rebuilt every tick while phase > 0 so it tracks alphaLevel.
                        overlay = new int[76800];
                        for (int i = 0; i < 76800; ++i) {
                            overlay[i] = alpha << 24;
                        }
                        fadeOverlay = overlay;
                    }
                    updateState:
                    switch (state) {
                        case 5: {
                            Game.updateBattle();
                            break;
                        }
                        case 0: {
                            SplashScreen.updateFrame();
                            break;
                        }
                        case 7: {
                            // Progress accelerates. loadStep is added and then grows by one
                            // per tick while nothing is loading. Starting from 1 the totals run 1,
                            // 3, 6, 10, so after k ticks the total is k(k+1)/2 and the 240 cap is
                            // passed on tick 22 (253).
                            loadProgress += loadStep;
                            if (!ResourceLoader.loading) {
                                ++loadStep;
                            }
                            if (loadProgress < 240) break;
                            loadProgress = 240;
                            if (!ResourceLoader.loading) {
                                this.repaint();
                                this.serviceRepaints();
                                try {
                                    Thread.sleep(500L);
                                }
                                catch (InterruptedException interruptedException) {
                                    InterruptedException exception = interruptedException;
                                    interruptedException.printStackTrace();
                                }
                                // The tip screen hands over to the state stored in loadTarget. A
                                // fade already held at full (phase 2) is moved to phase 3 so the
                                // fade-in branch of the loop can finish it.
                                Game.setScreenState(loadTarget);
                                if (phase == 2) {
                                    phase = 3;
                                }
                                loadProgress = 0;
                                loadStep = 1;
                                if (currentScreen == 10) break;
                                Session.selectedItem = -1;
                                break;
                            }
                            // While loading is still under way, the increment is taken back. Next
                            // tick adds the same loadStep again, so the value stays pinned at
                            // 240 until loading finishes.
                            loadProgress -= loadStep;
                            break;
                        }
                        case 9: {
                            // textScroll rises 1 px per tick. At lines*height + 220, the last
                            // line's top sits at 100 - height, just above the clip window that
                            // starts at y 100, so every line has left view.
                            if (++textScroll < creditLines.length * font.getHeight() + 220) break;
                            this.initGame();
                            break;
                        }
                        case 10: {
                            // The script is frozen while the screen fades out.
                            if (!fadingOut) {
                                for (int i = 0; i < 6; ++i) {
                                    // The opening script ends when track 0 reaches its last entry.
                                    // That starts a phase-3 fade-in, and the fade code then
                                    // switches state 10 to state 8.
                                    if (i == 0 && trackPositions[0] >= openingScript[0].length - 1) {
                                        phase = 3;
                                        fadingToBlack = true;
                                        break updateState;
                                    }
                                    // Each of the six tracks keeps its own read position in
                                    // trackPositions[i]. An entry is {opcode, action, arg, arg,
                                    // target}.
                                    int entry = trackPositions[i];
                                    int track = i;
                                    int trackIndex = i;
                                    int unit = -1;
                                    // Track i drives the unit whose id is the i-th value here. Ids
                                    // 4 and above 5, other than 50, are never driven by the
                                    // script.
                                    int[] unitIds = new int[6];
                                    unitIds[0] = 0;
                                    unitIds[1] = 1;
                                    unitIds[2] = 2;
                                    unitIds[3] = 3;
                                    unitIds[4] = 5;
                                    unitIds[5] = 50;
                                    int[] trackUnits = unitIds;
                                    short opcode = openingScript[track][entry][0];
                                    try {
                                        switch (opcode) {
                                            case 2: 
                                            case 4: {
                                                unit = Game.findUnitByGroup(trackUnits[trackIndex]);
                                                // If no unit has the id, the track stays on the same
                                                // entry and retries next tick.
                                                if (unit == -1) break;
                                                if (opcode == 4 && units[0][unit].posX <= 70) {
                                                    EffectSprite.spawn(50, 300, 3, 0, -1, 0, 0, -1, 3);
                                                }
                                                units[0][unit].hidden = false;
                                                units[0][unit].nextFrameOffset = openingScript[track][entry][1];
                                                units[0][unit].setFrameOffset(openingScript[track][entry][1]);
                                                units[0][unit].velX = openingScript[track][entry][2];
                                                units[0][unit].velY = openingScript[track][entry][3];
                                                units[0][unit].emotionIcon = -1;
                                                units[0][unit].status = 3;
                                                // Action 3 keeps the entry until posX reaches the
                                                // target in field 4 from below. Action 2 keeps it
                                                // until posX comes down to it. Any other action
                                                // leaves the entry after this tick's setup without
                                                // advancing.
                                                switch (openingScript[track][entry][1]) {
                                                    case 3: {
                                                        if (units[0][unit].posX < openingScript[track][entry][4]) {
                                                            units[0][unit].move();
                                                            break;
                                                        }
                                                        int trackNo = i;
                                                        trackPositions[trackNo] = trackPositions[trackNo] + 1;
                                                        break;
                                                    }
                                                    case 2: {
                                                        if (units[0][unit].posX > openingScript[track][entry][4]) {
                                                            units[0][unit].move();
                                                            break;
                                                        }
                                                        int trackNo = i;
                                                        trackPositions[trackNo] = trackPositions[trackNo] + 1;
                                                        break;
                                                    }
                                                }
                                                break;
                                            }
                                            case 3: {
                                                unit = Game.findUnitByGroup(trackUnits[trackIndex]);
                                                if (unit == -1) break;
                                                units[0][unit].hidden = false;
                                                units[0][unit].status = 1;
                                                units[0][unit].nextFrameOffset = openingScript[track][entry][1];
                                                units[0][unit].setFrameOffset(openingScript[track][entry][1]);
                                                units[0][unit].emotionIcon = openingScript[track][entry][3];
                                                // Hold entries repeat for field 2 extra ticks,
                                                // counted in trackHoldTicks. A value of 2 counts 0 to
                                                // 1 to 2 and advances on the third tick, then resets
                                                // the counter for the next entry.
                                                if (openingScript[track][entry][2] > trackHoldTicks[trackIndex]) {
                                                    int trackNo = i;
                                                    trackHoldTicks[trackNo] = trackHoldTicks[trackNo] + 1;
                                                    break;
                                                }
                                                int trackNo = i;
                                                trackPositions[trackNo] = trackPositions[trackNo] + 1;
                                                trackHoldTicks[i] = 0;
                                                break;
                                            }
                                            case 1: 
                                            case 0: {
                                                unit = Game.findUnitByGroup(trackUnits[trackIndex]);
                                                if (unit == -1) break;
                                                if (opcode == 0) {
                                                    units[0][unit].hidden = true;
                                                } else {
                                                    // The appear effect plays only when a hidden unit
                                                    // becomes visible, not when it is already shown.
                                                    if (units[0][unit].hidden) {
                                                        bonusEffect.timeLeft = 0;
                                                        EffectSprite.restartAt(bonusEffect, 16, units[0][unit].posX, units[0][unit].posY - 10);
                                                    }
                                                    units[0][unit].hidden = false;
                                                }
                                                units[0][unit].status = 1;
                                                units[0][unit].nextFrameOffset = openingScript[track][entry][1];
                                                units[0][unit].setFrameOffset(openingScript[track][entry][1]);
                                                units[0][unit].emotionIcon = -1;
                                                if (openingScript[track][entry][2] > trackHoldTicks[trackIndex]) {
                                                    int trackNo = i;
                                                    trackHoldTicks[trackNo] = trackHoldTicks[trackNo] + 1;
                                                    break;
                                                }
                                                int trackNo = i;
                                                trackPositions[trackNo] = trackPositions[trackNo] + 1;
                                                trackHoldTicks[i] = 0;
                                            }
                                        }
                                    }
                                    catch (Exception exception) {
                                        System.out.println("updateOpenCartoon error = " + exception + " actionStatus = " + opcode);
                                    }
                                }
                                for (int i = 0; i < 6; ++i) {
                                    Game.units[0][i].advanceAnimation();
                                }
                            }
                            break;
                        }
                        case 11: {
                            ++prologueTicks;
                            break;
                        }
                        case 4: {
                            switch (currentScreen) {
                                case 7: {
                                    Cutscene.update();
                                    break;
                                }
                                case 4: {
                                    // The same scroll-out length as the credits state, but on
                                    // finishing this returns to the main menu list.
                                    if (++textScroll >= creditLines.length * font.getHeight() + 220) {
                                        Game.setScreenState(3);
                                        subState = 0;
                                        break;
                                    }
                                    break;
                                }
                                case 5: {
                                    // Waits for the fade to reach full (phase 2) before leaving.
                                    // The fail image is released at that point.
                                    if (phase != 2) break;
                                    Game.setScreenState(3);
                                    subState = 0;
                                    ResourceLoader.failImage = null;
                                    Camera.setSceneId(0);
                                    System.gc();
                                    break;
                                }
                                case 6: 
                                case 11: {
                                    Game.updateUnits();
                                    break;
                                }
                                case 17: {
                                    Game.updateInnRest();
                                    break;
                                }
                                case 0: 
                                case 1: 
                                case 10: 
                                case 12: 
                                case 13: 
                                case 16: {
                                    Game.updateWorld();
                                }
                            }
                            if (phase == 0) {
                                // The animation clock advances only while no fade is running: 10
                                // per tick on screen 2, 2 otherwise.
                                Game.animFrame += currentScreen == 2 ? 10 : 2;
                            }
                            ++animTick;
                            break;
                        }
                    }
                }
                catch (Exception exception) {
                    // An update error is logged and the frame is still repainted, so one failure
                    // does not stop the loop.
                    System.out.println("update error , ex = " + exception);
                }
                this.repaint();
                this.serviceRepaints();
                long frameTime = System.currentTimeMillis() - frameStart;
                // Aims for one update and repaint every 50 ms. A slow frame still sleeps 10 ms so
                // other threads get time.
                if (frameTime < 50L) {
                    Thread.yield();
                    Thread.sleep(50L - frameTime);
                    continue;
                }
                Thread.sleep(10L);
            }
            catch (InterruptedException interruptedException) {
                System.out.println("run thread exception: " + interruptedException);
            }
        }
        // Shutdown is reached only after some code sets state to -1.
        MyMIDlet.shutdown();
    }

    public final void hideNotify() {
        // The state in force is saved so the pause screen can return to it. Nothing is saved for
        // the pause screen itself (which would overwrite the real one), for -1 (shutting down) or
        // for the splash screen (0).
        if (state != 6 && state != -1 && state != 0) {
            defaultState = state;
            Game.setScreenState(6);
        }
    }

    public final void showNotify() {
    }

    /**
     * Maps raw key codes to logical codes and stores them in keyBuffer slots 2 and 3.
     */
    public final void keyPressed(int key) {
        this.lastKey = key;
        int code;
        switch (key) {
            // Negative codes are the FullCanvas arrow and soft keys. 50, 56, 52, 54 and 53 are the
            // keypad digits 2, 8, 4, 6 and 5, so the keypad works as a d-pad and gives the same
            // logical codes 1 to 5.
            case -1: 
            case 50: {
                code = 1;
                break;
            }
            case -2: 
            case 56: {
                code = 2;
                break;
            }
            case -3: 
            case 52: {
                code = 3;
                break;
            }
            case -4: 
            case 54: {
                code = 4;
                break;
            }
            case -5: 
            case 53: 
            case -6: {
                code = 5;
                break;
            }
            case -7: {
                code = 6;
                break;
            }
            case 48: {
                code = 7;
                break;
            }
            case 35: {
                code = 11;
                break;
            }
            case 42: {
                code = 12;
                break;
            }
            case 51: {
                code = 9;
                break;
            }
            default: {
                code = -1;
            }
        }
        // Both slots get the same code. Slot 3 is cleared on release, so it holds the key
        // currently down; slot 2 keeps the last press. An unmapped key writes -1.
        keyBuffer[3] = code;
        keyBuffer[2] = code;
    }

    public final void keyRepeated(int key) {
    }

    public final void keyReleased(int key) {
        // Only the held-key slot is cleared; slot 2 keeps the last press.
        keyBuffer[3] = 0;
    }

  private void drawTipScreen(Graphics gr)
  {
    // -1 marks that no tip is chosen yet. A tip is picked from textTable[8] once, then wrapped to
    // 200 pixels with '@' as the break mark.
    if (tipIndex == -1) {
      tipIndex = ResourceLoader.randomRange(0, textTable[8].length);
      tipLines = ResourceLoader.wrapText(textTable[8][tipIndex], font, 200, '@');
    }

    gr.setClip(0, 0, 240, 320);
    gr.setColor(0);
    gr.fillRect(0, 0, 240, 320);

    gr.setClip(0, 0, 240, 320);
    gr.setColor(1024);
    gr.fillRect(0, 290, 240, 14);

    gr.setColor(2565929);
    gr.fillRect(0, 292, 240, 10);

    gr.setColor(16746514);
    // The bar's filled width is loadProgress pixels, so 240 fills the screen width.
    gr.fillRect(0, 292, loadProgress, 10);

    gr.setColor(7943344);
    // Anchor 17 is HCENTER|TOP and 20 is TOP|LEFT.
    gr.drawString("游戏提示", 120, 20, 17);

    gr.setColor(16777215);
    if (tipIndex != -1) {
      for (int line = 0; line < tipLines.length; line++)
        gr.drawString(tipLines[line], 20, 58 + line * font.getHeight(), 20);
    }
  }

  private void initGame()
  {
    dialogTable = ResourceLoader.loadDialogs();

    ResourceLoader.equipNames = ResourceLoader.loadEquipNames(1);
    ResourceLoader.loadStringArray(2);
    state = 4;
    initParty(1);

    // A new game starts its play-time counter at zero.
    playStartMillis = System.currentTimeMillis();
    ResourceLoader.playSeconds = 0;
    // No countdown left over from a game that ended in it (loadGame clears it the same way).
    countdownRunning = false;
    Collision.platformPlaces = new int[7][5];
    Collision.savedStates = new short[26][6];
    Collision.savedCount = 0;
    Collision.linkValues = new short[104];
    GameData.stageStates = null;
    GameData.stageStates = new byte[19];
    GameData.setCurrentStage(0);
    GameData.setProgress(0);

    for (int slot = 0; slot < 2; slot++)
      ResourceLoader.actorImages[slot] = null;
    actors[0].init(35, 100, 2, 100);
    // Hero i takes its position from heroPositions[2i] and heroPositions[2i+1].
    heroes[0].setup(31, 0, heroPositions[0], heroPositions[1], 1, 0, 150, 150, 100, 100, 0, 10, 0, 8, 20, 2, 20);

    heroes[1].setup(32, 0, heroPositions[2], heroPositions[3], 5, 0, 250, 250, 120, 120, 0, 15, 0, 5, 10, 1, 10);

    heroes[2].setup(33, 0, heroPositions[4], heroPositions[5], 10, 0, 300, 300, 200, 200, 0, 20, 0, 6, 10, 1, 10);

    Player.resetTables();
    ResourceLoader.chapterFlags[0] = 1;

    assets.loadSkipData();
    assets.loadRoleData();
    assets.loadActorFrames();
    assets.loadEffectData();

    foeCount = 1;
    levelNumber = 50;
    Camera.mapId = 6;
    Camera.setSceneId(1);
    ResourceLoader.loadActorImage(0);
    actors[0].init(100, 120, 2, 5000);
    setScreenState(4);
    changeMode(1);
    phase = 3;
    fadingToBlack = true;
    alphaLevel = 255;
    animFrame = 0;
    textScroll = 0;
  }

  private static void drawFooterImages(Graphics gr, int layout)
  {
    gr.setClip(0, 0, 240, 320);
    if (layout == 0)
    {
      // Buttons sit in the bottom-left and bottom-right corners, 1 pixel above the edge. Layout 0
      // draws both, layout 1 only the right, and any other value draws nothing.
      gr.drawImage(ResourceLoader.buttonImages[0], 0, 320 - ResourceLoader.buttonImages[0].getHeight() - 1, 20);

      gr.drawImage(ResourceLoader.buttonImages[1], 240 - ResourceLoader.buttonImages[1].getWidth(), 320 - ResourceLoader.buttonImages[1].getHeight() - 1, 20);
    }

    if (layout == 1)
      gr.drawImage(ResourceLoader.buttonImages[1], 240 - ResourceLoader.buttonImages[1].getWidth(), 320 - ResourceLoader.buttonImages[1].getHeight() - 1, 20);
  }

  private void drawTimeTable(Graphics gr, int value, int x, int y)
  {
    int[] time;
    (time = new int[3])[0] = 0;
    time[1] = 0;
    time[2] = 0;
    for (int row = 0; row < 4; row++)
      ResourceLoader.drawImageClipped(gr, 0, row * ResourceLoader.recordImages[0].getHeight() / 4, ResourceLoader.recordImages[0].getWidth(), ResourceLoader.recordImages[0].getHeight() / 4, 15, 43 + row * 50, ResourceLoader.recordImages[0]);

    GameMenu.frameTick += 1;
    gr.setClip(0, 0, 240, 320);
    gr.setColor(16706746);
    for (int slot = 0; slot < 4; slot++)
    {
      gr.drawImage(ResourceLoader.recordImages[1], 26 + ResourceLoader.recordImages[0].getWidth(), 37 + slot * 50, 20);

      // The selected slot's frame is drawn only on some frames, so it flickers.
      if ((slot == this.slotIndex) && (GameMenu.tickPhase(10) <= 5))
        gr.drawImage(ResourceLoader.recordImages[2], 23 + ResourceLoader.recordImages[0].getWidth(), 37 + slot * 50 - 3, 20);

      // Split the stored play time in seconds into hours, minutes and seconds
      time[0] = (ResourceLoader.timeRecord[(slot * 2 + 1)] / 3600);
      time[1] = ((ResourceLoader.timeRecord[(slot * 2 + 1)] - time[0] * 3600) / 60);

      time[2] = (ResourceLoader.timeRecord[(slot * 2 + 1)] - time[0] * 3600 - time[1] * 60);

      // timeRecord holds two ints per slot. The first is 1 for a used slot. The second is play
      // time in seconds.
      if (ResourceLoader.timeRecord[(slot * 2)] == 1)
        drawOutlinedText(gr, new StringBuffer().append(time[0] < 10 ? "0" : "").append(time[0]).append("：").append(time[1] < 10 ? "0" : "").append(time[1]).append("：").append(time[2] < 10 ? "0" : "").append(time[2]).toString(), 28 + ResourceLoader.recordImages[0].getWidth() + ResourceLoader.recordImages[1].getWidth() / 2, 45 + slot * 50, 5446940, 16773377, 17);
      else
        drawOutlinedText(gr, "空", 26 + ResourceLoader.recordImages[0].getWidth() + ResourceLoader.recordImages[1].getWidth() / 2, 43 + slot * 50, 5446940, 16773377, 17);
    }
  }

  private static void drawHelpScreen(Graphics gr)
  {
    gr.setClip(0, 0, 240, 320);
    gr.setColor(51183);
    gr.fillRect(0, 0, 240, 320);
    ResourceLoader.drawImageClipped(gr, 0, ResourceLoader.menuImages[1].getHeight() / 2, ResourceLoader.menuImages[1].getWidth(), ResourceLoader.menuImages[1].getHeight() / 2, (240 - ResourceLoader.menuImages[1].getWidth()) / 2, 28, ResourceLoader.menuImages[1]);

    ResourceLoader.drawImageClipped(gr, 0, ResourceLoader.menuImages[0].getHeight() / 5 * 3, ResourceLoader.menuImages[0].getWidth(), ResourceLoader.menuImages[0].getHeight() / 5, (240 - ResourceLoader.menuImages[0].getWidth()) / 2, 27, ResourceLoader.menuImages[0]);
    gr.setColor(3613786);
    // helpPageLines lines per page, helpPage is the page; page 2 with 8 per page shows helpLines 16..23. The
    // loop stops at the last label.
    for (int line = 0; (line < helpPageLines) && (line + helpPage * helpPageLines <= helpLines.length - 1); line++)
      gr.drawString(helpLines[(line + helpPage * helpPageLines)], (240 - helpTextWidth) / 2 + 3, 83 + line * font.getHeight(), 20);

    GameMenu.frameTick += 1;
    // Blinking arrow while more pages follow
    if ((helpPage != helpLastPage) && (helpPage != helpLastPage) && (GameMenu.tickPhase(20) < 10))
    {
        gr.setColor(460590);
        for (int step = 0; step < 4; step++) {
            gr.drawLine(120 - step, 310 - step, step + 120, 310 - step);
        }
    }

    drawFooterImages(gr, 1);
  }

  private static void handleTavernKey(int key)
  {
    // tavernStep 0 shows the two-option prompt and 1 shows the result message. Keys 1 and 2 move the
    // choice, wrapping between 0 and 1. Keys 5 and 10 confirm and key 6 leaves.
    switch (tavernStep)
    {
    case 0:
      switch (key)
      {
      case 1:
        tavernChoice = ResourceLoader.previousWrapIndex(0, 1, tavernChoice);
        return;
      case 2:
        tavernChoice = ResourceLoader.nextWrapIndex(0, 1, tavernChoice);
        return;
      case 5:
      case 10:
        switch (tavernChoice)
        {
        case 0:
          // Option 0 costs 1000 from Actor.gold and needs memberCount above 1. heroes[0]
          // to heroes[memberCount-2] each get 10 more maxHpBonus.
          if (Player.gold >= 1000)
          {
            if (memberCount > 1) {
              Player.spendGold(1000);
              message = "全体生命上限增加10点";

              for (int member = 1; member < memberCount; member++)
                heroes[(member - 1)].maxHp += 10;
            }
            else {
              message = "您不会武功喝不了酒。";
            }
          }
          else {
            message = "金币不足";
          }

          tavernStep = 1;
          return;
        case 1:
          currentScreen = 0;
          return;
        default:
          return;
        }
      case 6:
        currentScreen = 0;
        break;
      default:
        break;
      }
      return;
    case 1:
      // Any nonzero key closes the result message.
      if (key != 0)
        currentScreen = 0;
      break;
    default:
      break;
    }
  }

  private static void updateInnRest()
  {
    switch (innStep)
    {
    case 0:
      return;
    case 1:
      // The post-increment compares the old value, so the bonuses are copied on the 102nd update
      // after restTicks is 0. Then the message state 2 follows.
      if (restTicks++ > 100) {
        for (int member = 1; member < memberCount; member++) {
          heroes[(member - 1)].hp = heroes[(member - 1)].maxHp;

          heroes[(member - 1)].mp = heroes[(member - 1)].maxMp;
        }

        restTicks = 0;
        innStep = 2;
      }
      break;
    default:
      break;
    }
  }

  static void resetPlayTimer()
  {
    playStartMillis = System.currentTimeMillis();
  }

  static void accumulateElapsed()
  {
    playEndMillis = System.currentTimeMillis();
    // Only whole seconds since playStartMillis are added, so 1999 ms adds 1. resetPlayTimer must
    // run before the next interval, or the same time is counted again.
    ResourceLoader.playSeconds += (int)((playEndMillis - playStartMillis) / 1000L);
  }

  private static void openWebsite() {
    try {
      MyMIDlet.instance.platformRequest("http://wap.games.example/?from=game\n");
    } catch (ConnectionNotFoundException notFound) {
      System.out.println(new StringBuffer().append("访问网站出错").append(notFound).toString());
    }
  }

  private static void drawExitDialog(Graphics gr)
  {
    gr.drawImage(ResourceLoader.menuImages[3], 120, 0, 17);

    gr.setColor(16777215);
    // The second page of the exit dialog shows the link text, with left and right soft-key labels.
    if (exitRequested)
    {
      String[] lines = { "更多精彩游戏", "尽在游戏频道", "wap.games.example" };

      for (int line = 0; line < lines.length; line++)
        gr.drawString(lines[line], 120, 80 + line * 22, 17);

      gr.drawString("确定", 1, 320 - font.getHeight(), 20);

      gr.drawString("退出", 240 - font.stringWidth("退出"), 320 - font.getHeight(), 20);
    }
    else
    {
      gr.drawString("是否退出游戏？", 120, 160, 17);

      gr.drawString("是", 1, 320 - font.getHeight(), 20);

      gr.drawString("否", 240 - font.stringWidth("否"), 320 - font.getHeight(), 20);
    }
  }

  public static void loadGame(int slot)
  {
    // On a failed read only loadFailed is set; the current game state is left as it was.
    if (!ResourceLoader.loadGame(slot)) {
      loadFailed = 1;
      return;
    }
    for (int index = 0; index < 2; index++)
      ResourceLoader.actorImages[index] = null;
    countdownRunning = false;
    dialogTable = ResourceLoader.loadDialogs();
    ResourceLoader.equipNames = ResourceLoader.loadEquipNames(1);
    ResourceLoader.loadStringArray(2);
    // The play-time counter resumes from the slot's stored seconds.
    ResourceLoader.playSeconds = ResourceLoader.timeRecord[(slot << 1) + 1];
    battleListIndex = 0;
    battleListRow = 0;
    ResourceLoader.loadActorImage(0);
    actors[0].reset();

    // Four values are kept for every unit of the first group
    Npc.savedPlaces = new int[units[0].length << 2];
    for (int index = 0; index < units[0].length; index++) {
      Npc.savedPlaces[index << 2] = units[0][index].posX;
      Npc.savedPlaces[(index << 2) + 1] = units[0][index].posY;
      Npc.savedPlaces[(index << 2) + 2] = units[0][index].nextFrameOffset;
      Npc.savedPlaces[(index << 2) + 3] = units[0][index].status;
    }
    // Selected ids 1, 7, 13, … open screen 0; any other id opens screen 1.
    if ((Camera.getSceneId() - 1) % 6 == 0)
      currentScreen = 0;
    else
      currentScreen = 1;
    setScreenState(4);
  }

  private void drawCurrentScene(Graphics gr)
  {
      switch(currentScreen)
      {
          case 2:
              drawGameWorld(gr);
              GameMenu.drawGameMenu(gr);
              break;
          case 15:
              drawGameWorld(gr);
              // The message is re-read from dialogTable[0] every frame, so changing
              // currentTextIndex changes the text at once.
              message = dialogTable[0][currentTextIndex];

              drawMessageBox(gr);
              break;
          case 16:
              drawGameWorld(gr);
              GameData.drawTaskBanner(gr);
              break;
          case 17:
              drawGameWorld(gr);
              gr.setClip(0, 0, 240, 320);
              switch (innStep)
              {
                  case 0:
                  {
                      // Subtraction binds tighter than >>, so this centres the box vertically; a
                      // 100-pixel image gives top 110.
                      int top = 320 - ResourceLoader.gameImages[33].getHeight() >> 1;
                      gr.drawImage(ResourceLoader.gameImages[33], 120, top, 17);
                      gr.setColor(41915);
                      gr.drawString("是否休息  ？", 120, top + 10, 17);
                      gr.setColor(41915);
                      gr.drawString("是", 120, top + 40, 17);
                      gr.setColor(41915);
                      gr.drawString("否", 120, top + 70, 17);
                      // The cursor is placed 5 pixels below the chosen option's row: row 40 for
                      // choice 0, row 70 for choice 1.
                      gr.drawImage(ResourceLoader.gameImages[4], 100, top + 45 + innChoice * 30, 17);
                      break;
                  }
                  case 1:
                      gr.setColor(0);
                      gr.fillRect(0, 0, 240, 320);
                      gr.setColor(16777215);
                      gr.drawString("休息中...", 120, 320 - font.getHeight() >> 1, 17);
                      break;
                  case 2:
                      drawMessageBox(gr);
                      break;
                  default:
                      break;
              }
              break;
          case 18:
              drawGameWorld(gr);
              gr.setClip(0, 0, 240, 320);
              switch (tavernStep)
              {
                  case 0:
                  {
                      int top = 320 - ResourceLoader.gameImages[33].getHeight() >> 1;
                      gr.drawImage(ResourceLoader.gameImages[33], 120, top, 17);
                      gr.setColor(16711935);
                      gr.drawString("客官喝酒不  ？", 120, top + 10, 17);
                      gr.setColor(41915);
                      gr.drawString("给我来一坛子", 70, top + 45, 20);
                      gr.setColor(41915);
                      gr.drawString("出家人不喝酒", 70, top + 75, 20);
                      // As with the rest dialog, tavernChoice 0 or 1 puts the cursor beside the
                      // first or second option.
                      gr.drawImage(ResourceLoader.gameImages[4], 55, top + 50 + tavernChoice * 30, 20);
                      break;
                  }
                  case 1:
                      drawMessageBox(gr);
                      break;
                  default:
                      break;
              }
              break;
          case 3:
              drawGameWorld(gr);
              GameMenu.drawShop(gr);
              break;
          case 4:
              drawCreditsScreen(gr);
              break;
          case 1:
              drawGameWorld(gr);
              break;
          case 5:
              gr.setClip(0, 0, 240, 320);
              gr.setColor(0);
              gr.fillRect(0, 0, 240, 320);
              gr.drawImage(ResourceLoader.failImage, 113, 120, 17);
              break;
          case 0:
              drawGameWorld(gr);
              break;
          case 7:
              drawGameWorld(gr);
              Cutscene.draw(gr);
              break;
          case 9:
              drawGameWorld(gr);
              break;
          case 10:
          case 12:
          case 13:
              drawGameWorld(gr);
              break;
          case 6:
          case 11:
              drawGameWorld(gr);
              if (dialogOpen)
              {
                  gr.setClip(0, 0, 240, 320);

                  gr.drawImage(ResourceLoader.transImages[1], 0, 320 - ResourceLoader.transImages[1].getHeight(), 20);

                  gr.drawImage(ResourceLoader.transImages[0], 0, 320 - ResourceLoader.transImages[1].getHeight() - 20, 20);

                  drawWrappedText(gr, textTable[3][speakerIndex], 56, 243, 11, 17);

                  String remaining = currentLine;
                  linesPerPage = 2;
                  // Split the text once into lines that fit the box width
                  if (dialogLineCount == 0)
                  {
                      int wrapWidth = 230;
                      int startIndex = 1;
                      while (!remaining.equals(""))
                      {
                          int splitPos;
                          // A newline is used as the break only when it is not the first character
                          // and the text before it is narrower than the 230-pixel box; otherwise
                          // the break falls back to width measuring.
                          if ((splitPos = remaining.indexOf("\n")) > 0) {
                              if (measureText(remaining.substring(0, splitPos)) >= wrapWidth)
                                  splitPos = -1;
                          }
                          if (splitPos == -1)
                          {
                              if (startIndex > remaining.length())
                              {
                                  splitPos = remaining.length();
                              }
                              else
                              {
                                  splitPos = startIndex;
                                  int direction = 1;
                                  // The walk shrinks the prefix when the starting guess is already
                                  // too wide, and grows it otherwise.
                                  if (measureText(remaining.substring(0, splitPos)) > wrapWidth)
                                      direction = -1;
                                  if (splitPos < remaining.length())
                                  {
                                      // The walk stops at the longest prefix that still fits,
                                      // where one more character would overflow, or at the end of
                                      // the text.
                                      while ((measureText(remaining.substring(0, splitPos)) > wrapWidth) || (measureText(remaining.substring(0, splitPos + 1)) <= wrapWidth)) {
                                          splitPos += direction;
                                          if (splitPos == remaining.length()) {
                                              break;
                                          }
                                      }
                                  }
                              }
                          }
                          startIndex = splitPos;

                          dialogLineCount += 1;
                          dialogLines[(dialogLineCount - 1)] = remaining.substring(0, splitPos);
                          boolean tagOpen = false;
                          boolean bracketOpen = false;
                          boolean parenOpen = false;
                          // This tracks whether a '<', '[' or '(' after the first character is
                          // still unclosed at the end of this line. A marker at index 0 does not
                          // count.
                          for (int i = 0; i < dialogLines[(dialogLineCount - 1)].length(); i++)
                          {
                              if ((dialogLines[(dialogLineCount - 1)].charAt(i) == '<') && (i != 0))
                                  tagOpen = true;
                              if ((dialogLines[(dialogLineCount - 1)].charAt(i) == '>') && (tagOpen))
                                  tagOpen = false;
                              if ((dialogLines[(dialogLineCount - 1)].charAt(i) == '[') && (i != 0))
                                  bracketOpen = true;
                              if ((dialogLines[(dialogLineCount - 1)].charAt(i) == ']') && (bracketOpen))
                                  bracketOpen = false;
                              if ((dialogLines[(dialogLineCount - 1)].charAt(i) == '(') && (i != 0))
                                  parenOpen = true;
                              if ((dialogLines[(dialogLineCount - 1)].charAt(i) == ')') && (parenOpen))
                                  parenOpen = false;
                          }
                          if (splitPos == remaining.length())
                          {
                              remaining = "";
                          }
                          else
                          {
                              remaining = remaining.substring(splitPos);
                              startIndex = 1;
                              // An unclosed marker is reopened at the start of the next line so
                              // the marked span carries over the break.
                              if (tagOpen)
                                  remaining = "<" + remaining;
                              if (bracketOpen)
                                  remaining = "[" + remaining;
                              if (parenOpen)
                                  remaining = "(" + remaining;
                              // A newline left at the break point is dropped so the next line does
                              // not start with it. remaining is never empty here because splitPos
                              // was shorter than it.
                              if (remaining.substring(0, 1).equals("\n"))
                                  remaining = remaining.substring(1);
                          }
                      }
                  }
                  // Typewriter effect: one more character is revealed per frame. When a line is
                  // complete, the next line on the same page starts. When the page's last line is
                  // complete, the cutscene is marked done.
                  if (charCount >= dialogLines[lineIndex].length())
                  {
                      // A page holds linesPerPage lines. With 2 per page, page 0 is lines 0 and 1,
                      // and finishing line 1 ends the page.
                      if (lineIndex < linesPerPage - 1 + pageIndex * linesPerPage)
                      {
                          lineIndex += 1;
                          charCount = 0;
                      } else {
                          pageShown = true;
                      }
                      // Past the last stored line, the index is clamped to that line, which is
                      // shown in full.
                      if (lineIndex >= dialogLineCount)
                      {
                          lineIndex = dialogLineCount - 1;
                          charCount = dialogLines[lineIndex].length();
                          pageShown = true;
                      }
                  } else {
                      charCount += 1;
                  }
                  String shown = dialogLines[lineIndex].substring(0, charCount);
                  int lineInPage = lineIndex % linesPerPage;
                  // Earlier lines of the current page are drawn in full. Every line is drawn black
                  // 1 pixel down-right first, then yellow on top, as a shadow.
                  for (int prev = 0; prev < lineInPage; prev++)
                  {
                      drawColoredText(gr, dialogLines[(prev + pageIndex * linesPerPage)], 10 + 1, 270 + prev * font.getHeight() + 1, 0);
                      drawColoredText(gr, dialogLines[(prev + pageIndex * linesPerPage)], 10, 270 + prev * font.getHeight(), 16773120);
                  }
                  drawColoredText(gr, shown, 10 + 1, 270 + lineInPage * font.getHeight() + 1, 0);

                  drawColoredText(gr, shown, 10, 270 + lineInPage * font.getHeight(), 16773120);
              }

              break;
          case 19:
              drawGameWorld(gr);
              drawMessageBox(gr);
              break;
      }

      drawTransition(gr);
  }

  private static void drawMessageBox(Graphics gr){
        int[] region = new int[4];
        region[0] = 0;
        region[1] = 0;

        // The box is built from the top 15 and bottom 15 rows of the image, joined at y 160 and
        // centred horizontally.
        region[2] = ResourceLoader.transImages[1].getWidth();
        region[3] = 15;

        ResourceLoader.drawImageClipped(gr, region[0], region[1], region[2], region[3], 240 - region[2] >> 1, 160 - region[3], ResourceLoader.transImages[1]);

        ResourceLoader.drawImageClipped(gr, region[0], ResourceLoader.transImages[1].getHeight() - region[3], region[2], region[3], 240 - region[2] >> 1, 160, ResourceLoader.transImages[1]);

        gr.setClip(0, 0, 240, 320);
        gr.setColor(16773120);
        gr.drawString(message, 120, 320 - font.getHeight() + 4 >> 1, 17);
    }

  private static void drawCreditsScreen(Graphics gr) {
    gr.setClip(0, 0, 240, 320);
    gr.setColor(0);
    gr.fillRect(0, 0, 240, 320);
    gr.drawImage(ResourceLoader.winImage, 0, 0, 20);

    // The credits are only visible between y 60 and 260. Line i sits at 320 - textScroll + i ×
    // font height, so raising textScroll scrolls the lines up.
    gr.setClip(0, 60, 240, 200);
    for (int i = 0; i < creditLines.length; i++)
      drawShadowText(gr, creditLines[i], 30, 320 - textScroll + i * font.getHeight(), 16777215, 20);
  }

  private static int[] createAlphaBuffer() {
    // 76800 = 240 × 320, one int per screen pixel. Each holds alphaValue in the alpha byte with
    // black RGB.
    int[] result = new int[76800];
    for (int i = 0; i < 76800; i++) {
      result[i] = (alphaValue << 24);
    }
    return result;
  }

  static int selectedSlot;

  private static int lastPage;

  static int restChoice;

   private static int scrollStep;

   // Draws the current screen transition; once the screen is covered, the pending stage or battle switch is run.
   private final void drawTransition(Graphics graphics) {
        int offset = animFrame;
        int flip = 1;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        // Transition codes run in pairs: an even code (2, 4, 6, 8, 10) covers the screen, runs the
        // pending switch, then becomes the odd code one below it, which uncovers the screen and
        // ends at 0. Codes 66 and 88 set a flag and pick a random code from coverCodes.
        switch (transitionCode) {
        case 1:
            int pos = 312;
            // Bands shrink as offset rises, 21 pixels in total across the 14 rows. The transition
            // finishes once the last offset reaches 50, i.e. animFrame >= 29.
            for (int r = 0; r < 14; r++) {
                graphics.fillRect(0, pos + offset - 20, 240, 38 - offset);
                offset += flip != 0 ? 1 : 2;
                flip = flip == 0 ? 1 : 0;
                if (offset < 0) {
                    offset = 0;
                }
                pos -= 24;
            }
            if (offset >= 50) {
                transitionCode = 0;
                return;
            }
            break;
        case 2:
            int tPos = 0;
            // Each band is drawn 1 or 2 pixels shorter than the one above, 21 pixels less over the
            // 14 bands. The top band leads and the lower ones follow, giving a wipe down the
            // screen.
            for (int r = 0; r < 14; r++) {
                graphics.fillRect(0, tPos, 240, offset);
                offset -= flip != 0 ? 1 : 2;
                flip = flip == 0 ? 1 : 0;
                if (offset < 0) {
                    offset = 0;
                }
                tPos += 24;
            }
            // After the loop, offset has passed every band. So offset >= 24 means even the last
            // band is at least the 24-pixel row pitch tall and the screen is covered. With
            // animFrame counting from 0, that is animFrame >= 45.
            if (offset >= 24) {
                if (victoryExitPending) {
                    leaveWonFight();
                } else if (fleeExitPending) {
                    leaveFledFight();
                } else {
                    subState = defaultState;
                }
                // animFrame restarts at 0 because case 1 uses it as the opening amount of the
                // bands.
                transitionCode = 1;
                animFrame = 0;
                ResourceLoader.menuCursor = 0;
                return;
            }
            break;
        case 3:
            int lPos = 220;
            // Columns narrow by 16 pixels in total across the 11 columns. This finishes once
            // animFrame + 16 reaches 50.
            for (int r = 0; r < 11; r++) {
                graphics.fillRect(lPos + offset - 10, 0, 30 - offset, 320);
                offset += flip != 0 ? 1 : 2;
                flip = flip == 0 ? 1 : 0;
                if (offset < 0) {
                    offset = 0;
                }
                lPos -= 22;
            }
            if (offset >= 50) {
                transitionCode = 0;
                return;
            }
            break;
        case 4:
            int rPos = 0;
            // This is the same wipe in 11 columns on a 22-pixel pitch. Here the steps total 16
            // (six of 1, five of 2), so the screen is covered once animFrame >= 38.
            for (int r = 0; r < 11; r++) {
                graphics.fillRect(rPos, 0, offset, 320);
                offset -= flip != 0 ? 1 : 2;
                flip = flip == 0 ? 1 : 0;
                if (offset < 0) {
                    offset = 0;
                }
                rPos += 22;
            }
            if (offset >= 22) {
                if (victoryExitPending) {
                    leaveWonFight();
                } else if (fleeExitPending) {
                    leaveFledFight();
                } else {
                    subState = defaultState;
                }
                transitionCode = 3;
                animFrame = 0;
                ResourceLoader.menuCursor = 0;
                return;
            }
            break;
        case 5:
            coverSize -= 2;
            if (coverSize <= 0) {
                coverSize = 0;
                transitionCode = 0;
            }
            // This is a 16 x 21 grid on a 16-pixel pitch, one cell beyond the 240 x 320 screen.
            // Each square is centred in its cell, so at size 20 the squares overlap and nothing
            // shows through.
            for (int col = 0; col <= 15; col++) {
                for (int row = 0; row <= 20; row++) {
                    graphics.fillRect(col * 16 + (8 - (coverSize >> 1)), row * 16 + (8 - (coverSize >> 1)), coverSize, coverSize);
                }
            }
            break;
        case 6:
            coverSize += 2;
            // The size steps 2, 4 ... 20, 22; the 22 is clamped back to 20 and triggers the
            // switch.
            if (coverSize > 20) {
                coverSize = 20;
                if (victoryExitPending) {
                    leaveWonFight();
                } else if (fleeExitPending) {
                    leaveFledFight();
                } else {
                    subState = defaultState;
                }
                transitionCode = 5;
                ResourceLoader.menuCursor = 0;
            }
            for (int col = 0; col <= 15; col++) {
                for (int row = 0; row <= 20; row++) {
                    graphics.fillRect(col * 16 + (8 - (coverSize >> 1)), row * 16 + (8 - (coverSize >> 1)), coverSize, coverSize);
                }
            }
            break;
        case 7:
            coverSize -= 18;
            // The 480-pixel circle is centred on (120, 160), the screen centre. Its radius of 240
            // exceeds the 200-pixel distance to each corner, so a full 360-degree sweep covers
            // everything.
            graphics.fillArc(-120, -80, 480, 480, 0, coverSize);
            if (coverSize <= 0) {
                coverSize = 0;
                transitionCode = 0;
                return;
            }
            break;
        case 8:
            coverSize += 18;
            // A negative arc angle sweeps clockwise. At 18 degrees a frame, a full cover takes 20
            // frames.
            graphics.fillArc(-120, -80, 480, 480, 0, -coverSize);
            if (coverSize > 360) {
                coverSize = 360;
                if (victoryExitPending) {
                    leaveWonFight();
                } else if (fleeExitPending) {
                    leaveFledFight();
                } else {
                    subState = defaultState;
                }
                transitionCode = 7;
                ResourceLoader.menuCursor = 0;
                return;
            }
            break;
        case 9:
            alphaValue -= 25;
            if (alphaValue <= 0) {
                alphaValue = 0;
                transitionCode = 0;
            }
            graphics.drawRGB(createAlphaBuffer(), 0, 240, 0, 0, 240, 320, true);
            return;
        case 10:
            alphaValue += 25;
            // The steps are 0, 25 ... 250, then 275, which is clamped to 255. That makes 11 frames
            // to full opacity.
            if (alphaValue > 255) {
                alphaValue = 255;
                if (victoryExitPending) {
                    leaveWonFight();
                } else if (fleeExitPending) {
                    leaveFledFight();
                } else {
                    subState = defaultState;
                }
                transitionCode = 9;
                ResourceLoader.menuCursor = 0;
            }
            // At full opacity the screen is also filled solid black under the buffer.
            if (alphaValue == 255) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            }
            graphics.drawRGB(createAlphaBuffer(), 0, 240, 0, 0, 240, 320, true);
            return;
        case 66:
            fleeExitPending = true;
            transitionCode = coverCodes[ResourceLoader.randomInt(0, coverCodes.length - 1)];
            break;
        case 88:
            victoryExitPending = true;
            transitionCode = coverCodes[ResourceLoader.randomInt(0, coverCodes.length - 1)];
            return;
        default:
            return;
        }
    }

    /**
     * This is called only from drawTransition after a cover completes. It clears victoryExitPending, so the
     * switch runs once.
     */
    private static void leaveWonFight() {
        battleRunning = false;
        ResourceLoader.unloadFightImages();
        ResourceLoader.loadAdventureNpc();
        currentScreen = 1;
        state = 4;
        animFrame = 0;
        frameCounter = 0;
        victoryExitPending = false;

        // Each check fires at most once: the flag at that index must still be -1. Stage 21 needs
        // at least three actors; stages 24, 22 and 27 need four.
        if (levelNumber == 25 && Camera.getSceneId() == 12 && Inventory.triggered[5] == -1) {
            Inventory.trigger(5);
        }
        if (levelNumber == 21 && Camera.getSceneId() == 18 && Inventory.triggered[10] == -1) {
            Inventory.trigger(10);
            actors[0].posX = 224;
            actors[0].posY = 154;
            actors[1].posX = 184;
            actors[1].posY = 144;
            actors[2].posX = 264;
            actors[2].posY = 144;
        }
        if (levelNumber == 26 && Camera.getSceneId() == 24 && Inventory.triggered[13] == -1) {
            Inventory.trigger(13);
        }
        if (levelNumber == 23 && Camera.getSceneId() == 30 && Inventory.triggered[17] == -1) {
            Inventory.trigger(17);
        }
        if (levelNumber == 24 && Camera.getSceneId() == 36 && Inventory.triggered[20] == -1) {
            Inventory.trigger(20);
            actors[0].posX = 235;
            actors[0].posY = 270;
            actors[1].posX = 235;
            actors[1].posY = 230;
            actors[2].posX = 195;
            actors[2].posY = 250;
            actors[3].posX = 275;
            actors[3].posY = 250;
        }
        if (levelNumber == 22 && Camera.getSceneId() == 41 && Inventory.triggered[23] == -1) {
            Inventory.trigger(23);
            actors[0].posX = 197;
            actors[0].posY = 195;
            actors[1].posX = 197;
            actors[1].posY = 155;
            actors[2].posX = 157;
            actors[2].posY = 175;
            actors[3].posX = 237;
            actors[3].posY = 175;
        }
        if (levelNumber == 20 && Camera.getSceneId() == 48 && Inventory.triggered[26] == -1) {
            Inventory.trigger(26);
        }

        if (levelNumber == 27 && Camera.getSceneId() == 56 && Inventory.triggered[29] == -1) {
            Inventory.trigger(29);
            actors[0].posX = 122;
            actors[0].posY = 193;
            actors[1].posX = 122;
            actors[1].posY = 153;
            actors[2].posX = 82;
            actors[2].posY = 173;
            actors[3].posX = 162;
            actors[3].posY = 173;
            // centre the view on the first actor
            Camera.viewX = actors[0].posX - 120;
            Camera.viewY = actors[0].posY - 160;
            Camera.initBuffer();
        }
    }

    /**
     * This clears fleeExitPending, so the switch runs once per cover. The unit at activeUnitIndex in
     * units[1] is revived and set to state 2 before the mode changes.
     */
    private static void leaveFledFight() {
        resetDeadUnits();
        ResourceLoader.unloadFightImages();
        ResourceLoader.loadAdventureNpc();
        battleRunning = false;
        units[1][activeUnitIndex].active = true;
        units[1][activeUnitIndex].setState((byte) 2);
        changeMode(1);
        state = 4;
        animFrame = 0;
        fleeExitPending = false;
    }

    private static void updateUnits() {
        // Both rows are walked with the length of units[0], so units[1] must be at least as long.
        for (int i = 0; i < units[0].length; i++) {
            if (units[0][i].active) {
                int savedScreen = currentScreen;
                units[0][i].advanceAnimation();
            }
            if (units[1][i].active) {
                units[1][i].advanceAnimation();
            }
        }
    }

    private void drawByMode(Graphics graphics) {
        int step = 0;
        // step records how far drawing got, for the log line below. Any exception also skips
        // paintLanes and drawTransition for that frame.
        try {
            switch (mode) {
            case 0:
            case 10:
                drawCommandBar(graphics);
                paintEffects(graphics);
                break;
            case 1:
            case 7:
                if (!ResourceLoader.loading) {
                    step = 1;
                    drawBackdrop(graphics);
                    step = 2;
                    paintEffects(graphics);
                }
                step = 3;
                break;
            case 3:
            case 11:
                step = 4;
                drawCommandBar(graphics);
                graphics.setClip(0, 0, 240, 320);
                // The shift is applied before the >> 1, so this is (240 - width) / 2. It centres
                // image 11 on the screen.
                graphics.translate(240 - ResourceLoader.gameImages[11].getWidth() >> 1, 320 - ResourceLoader.gameImages[11].getHeight() >> 1);
                if (mode == 11) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(ResourceLoader.gameImages[14], ResourceLoader.gameImages[11].getWidth() >> 1, ResourceLoader.gameImages[11].getHeight() >> 1, 3);
                    graphics.setColor(16711680);
                    // Anchor 17 is TOP | HCENTER, 20 is TOP | LEFT and 3 is HCENTER | VCENTER.
                    graphics.drawString("\u6cd5\u529b\u4e0d\u8db3", ResourceLoader.gameImages[11].getWidth() >> 1, 60, 17);
                } else {
                    graphics.drawImage(ResourceLoader.gameImages[11], 0, 0, 20);
                    // This uses the lower half of each two-half strip, while case 5 uses the upper
                    // half.
                    ResourceLoader.drawImageClipped(graphics, 0, ResourceLoader.fightMenuImages[6].getHeight() >> 1, ResourceLoader.fightMenuImages[6].getWidth(), ResourceLoader.fightMenuImages[6].getHeight() >> 1, 44, 5, ResourceLoader.fightMenuImages[6]);
                    ResourceLoader.drawImageClipped(graphics, 0, ResourceLoader.fightMenuImages[7].getHeight() >> 1, ResourceLoader.fightMenuImages[7].getWidth(), ResourceLoader.fightMenuImages[7].getHeight() >> 1, 131, 6, ResourceLoader.fightMenuImages[7]);
                    // The visible list starts at columnCount * spellsPerHero. battleListIndex - battleListRow is
                    // the top visible entry, and battleListRow (0 to 2) is the highlighted row, 23
                    // pixels apart.
                    switch (Character.activeHero) {
                    case 0:
                        for (int entry = 0; entry < 3; entry++) {
                            if (entry != battleListRow) {
                                // 1588824 is the normal row colour and 16701813 the highlighted
                                // one.
                                graphics.setColor(1588824);
                            } else {
                                graphics.setColor(16701813);
                            }
                            graphics.drawString(textTable[5][entry + (battleListIndex - battleListRow)], 54, 27 + entry * 23, 17);
                            ResourceLoader.drawNumber(graphics, spellCosts[entry + (battleListIndex - battleListRow)], 134, 31 + entry * 23, 6, 7, ResourceLoader.gameImages[17]);
                            graphics.setClip(0, 0, 240, 320);
                        }
                        graphics.drawImage(ResourceLoader.gameImages[30], 0, 23 + battleListRow * 23, 20);
                        drawScrollThumb(graphics, battleListIndex, spellsPerHero);
                        break;
                    case 1:
                        for (int entry = spellsPerHero; entry < spellsPerHero + 3; entry++) {
                            if (entry - spellsPerHero != battleListRow) {
                                graphics.setColor(1588824);
                            } else {
                                graphics.setColor(16701813);
                            }
                            graphics.drawString(textTable[5][entry + (battleListIndex - battleListRow)], 54, 27 + (entry - spellsPerHero) * 23, 17);
                            ResourceLoader.drawNumber(graphics, spellCosts[entry + (battleListIndex - battleListRow)], 134, 31 + (entry - spellsPerHero) * 23, 6, 7, ResourceLoader.gameImages[17]);
                            graphics.setClip(0, 0, 240, 320);
                        }
                        graphics.drawImage(ResourceLoader.gameImages[30], 0, 23 + battleListRow * 23, 20);
                        drawScrollThumb(graphics, battleListIndex, spellsPerHero);
                        break;
                    case 2:
                        for (int entry = spellsPerHero << 1; entry < (spellsPerHero << 1) + 3; entry++) {
                            if (entry - (spellsPerHero << 1) != battleListRow) {
                                graphics.setColor(1588824);
                            } else {
                                graphics.setColor(16701813);
                            }
                            graphics.drawString(textTable[5][entry + (battleListIndex - battleListRow)], 54, 27 + (entry - (spellsPerHero << 1)) * 23, 17);
                            ResourceLoader.drawNumber(graphics, spellCosts[entry + (battleListIndex - battleListRow)], 134, 31 + (entry - (spellsPerHero << 1)) * 23, 6, 7, ResourceLoader.gameImages[17]);
                            graphics.setClip(0, 0, 240, 320);
                        }
                        graphics.drawImage(ResourceLoader.gameImages[30], 0, 23 + battleListRow * 23, 20);
                        drawScrollThumb(graphics, battleListIndex, spellsPerHero);
                        break;
                    }
                    // description of the selected entry, wrapped at '&'
                    String[] magicDesc = ResourceLoader.wrapText(textTable[6][battleListIndex + Character.activeHero * spellsPerHero], font, 154, '&');
                    for (int line = 0; line < magicDesc.length; line++) {
                        drawShadowText(graphics, magicDesc[line], 5, 96 + line * 19, 0xffffff, 20);
                    }
                }
                break;
            case 4:
                step = 5;
                drawSortedSprites(graphics);

                drawTimeBar(graphics);

                // Slot positions for foeCount g are stored as x,y pairs starting at (g-1)*g. That
                // offset is the pairs of all smaller modes: g = 3 starts at 6, so targetSlot 1
                // reads 8 and 9.
                ResourceLoader.drawShakeIcon(graphics, ResourceLoader.enemyPositions[(foeCount - 1) * foeCount + (ResourceLoader.targetSlot << 1)] + (foes[ResourceLoader.targetSlot].width >> 1) + 0x6,
                   ResourceLoader.enemyPositions[(foeCount - 1) * foeCount + (1 + (ResourceLoader.targetSlot << 1))] - (foes[ResourceLoader.targetSlot].height + ResourceLoader.fightMenuImages[9].getHeight() >> 1));
                paintEffects(graphics);
                break;
            case 5:
                // This catch lets paintLanes and drawTransition still run when the bag list fails.
                try {
                   drawCommandBar(graphics);
                   graphics.setClip(0, 0, 240, 320);
                   graphics.translate(240 - ResourceLoader.gameImages[11].getWidth() >> 1, 320 - ResourceLoader.gameImages[11].getHeight() >> 1);
                   graphics.drawImage(ResourceLoader.gameImages[11], 0, 0, 20);
                   // window for fight bag
                   ResourceLoader.drawImageClipped(graphics, 0, 0, ResourceLoader.fightMenuImages[6].getWidth(), ResourceLoader.fightMenuImages[6].getHeight() >> 1, 44, 5, ResourceLoader.fightMenuImages[6]);
                   ResourceLoader.drawImageClipped(graphics, 0, 0, ResourceLoader.fightMenuImages[7].getWidth(), ResourceLoader.fightMenuImages[7].getHeight() >> 1, 131, 6, ResourceLoader.fightMenuImages[7]);
                   // goodsCount is the number of usable entries in goodsRows. The loop stops there, so
                   // the last page may show fewer than three rows.
                   if (goodsCount > 0) {
                       for (int entry = 0; entry < 3; entry++) {
                           if (entry + (battleListIndex - battleListRow) >= goodsCount) {
                               break;
                           }
                           if (entry != battleListRow) {
                               graphics.setColor(1588824);
                           } else {
                               graphics.setColor(16701813);
                           }
                           // Row fields of items: [0] indexes the name, [4] the number
                           // drawn beside it, and [3] the description text.
                           graphics.drawString(ResourceLoader.equipNames[Player.items[goodsRows[entry + (battleListIndex - battleListRow)]][0]], 52, 27 + entry * 23, 17);
                           ResourceLoader.drawNumber(graphics, Player.items[goodsRows[entry + (battleListIndex - battleListRow)]][4], 134, 31 + entry * 23, 6, 7, ResourceLoader.gameImages[17]);
                           graphics.setClip(0, 0, 240, 320);
                       }
                       graphics.drawImage(ResourceLoader.gameImages[30], 0, 23 + battleListRow * 23, 20);
                       drawScrollThumb(graphics, battleListIndex, goodsCount);

                       String[] itemDesc = ResourceLoader.wrapText(ResourceLoader.equipNames[Player.items[goodsRows[battleListIndex]][3]], font, 154, '&');
                       for (int line = 0; line < itemDesc.length; line++) {
                           drawShadowText(graphics, itemDesc[line], 5, 95 + line * 20, 0xffffff, 20);
                       }
                   }
                }
                catch (Exception e) {
                   System.out.println(" drawFightGoods er : " + e);
                }

                break;
            case 6:
                drawBackdrop(graphics);

                paintEffects(graphics);
                drawResultText(graphics);
                break;
            case 8:
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(ResourceLoader.gameImages[14], 120, 160, 3);
                graphics.setColor(16711680);
                if (battleResult == 0) {
                    graphics.drawString("\u8131\u8eab\u6210\u529f", 120, 151, 17);
                } else {
                    graphics.drawString("\u9003\u8dd1\u5931\u8d25", 120, 151, 17);
                }
                break;
            case 9:
                drawSelectedMarker(graphics);
                break;
            case 12:
                drawSelectedMarker(graphics);
                break;
            default:
                break;
            }
            paintLanes(graphics);
            drawTransition(graphics);
            return;
        }
        catch (Exception e) {
            System.out.println(" drawGameFight er : " + e + " bug :" + step);
        }
    }

    private void drawResultText(Graphics graphics) {
        drawTimeBar(graphics);

        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(ResourceLoader.fightMenuImages[8], 120, 110, 17);

        graphics.setColor(16701813);
        graphics.drawString("\u6218\u6597\u80dc\u5229", 120, 6, 17);
        graphics.setColor(29102);
        if (battleResult == 0) {
            // The three lines appear one after another as victoryTicks passes 6, 12 and 18.
            if (victoryTicks > 6) {
                graphics.drawString("\u7ecf\u9a8c+" + ResourceLoader.fightExperience, 120, 122, 17);
            }
            if (victoryTicks > 12) {
                graphics.drawString("\u91d1\u5e01+" + ResourceLoader.fightGold, 120, 159, 17);
            }
            if (victoryTicks > 18) {
                // A rewardItem of -1 means no item, and the fixed string is shown instead.
                if (ResourceLoader.rewardItem != -1) {
                    graphics.drawString(ResourceLoader.equipNames[ResourceLoader.rewardItem], 120, 196, 17);
                } else {
                    graphics.drawString("\u7269\u54c1\u65e0", 120, 196, 17);
                }
            }
        } else if (battleResult == 1) {
            // A line is shown only for a living member whose expNeeded exceeds startLevel. Each of
            // the three has a fixed row, 37 pixels apart.
            if (heroes[0].startLevel < heroes[0].level && heroes[0].active) {
                graphics.drawString("\u5b59\u609f\u7a7a\u5347\u81f3" + heroes[0].level + "\u7ea7", 120, 122, 17);
            }
            if (heroes[1].startLevel < heroes[1].level && heroes[1].active) {
                graphics.drawString("\u732a\u516b\u6212\u5347\u81f3" + heroes[1].level + "\u7ea7", 120, 159, 17);
            }
            if (heroes[2].startLevel < heroes[2].level && heroes[2].active) {
                graphics.drawString("\u6c99\u548c\u5c1a\u5347\u81f3" + heroes[2].level + "\u7ea7", 120, 196, 17);
            }
        }
    }
   static int auxState;
   static int pointerX;
   static int pointerY;
   private static int blinkToggle;
   static boolean noClip;
   // Reset by ResourceLoader when the map data and the units are released.
   static boolean mapLoaded;
   static boolean unitsReady;


   // Advances the battle by one frame according to the current mode.
   private static void updateBattle() {
      switch(mode) {
      case 0:
         updateFighters();
         break;
      case 1:
         try {
            updateEffects();

            int unitIdx;
            for(unitIdx = 0; unitIdx < heroes.length; ++unitIdx) {
               if(heroes[unitIdx].active) {
                  if(heroes[unitIdx].status == 0 && Block.defeatedCount != foeCount) {
                     for(int laneIdx = 0; laneIdx < effectPool.length; ++laneIdx) {
                        if(effectPool[laneIdx].active) {
                           tickBottomLanes();

                           int k;
                           for(k = 0; k < foeCount; ++k) {
                              if(foes[k].active) {
                                 foes[k].act(k);
                              }
                           }

                           for(k = 0; k < heroes.length; ++k) {
                              if(heroes[k].active) {
                                 heroes[k].act();
                              }
                           }

                           // Returning here while any bottom lane is active freezes the battle. No
                           // new fighter can become ready, the result check below is skipped, and
                           // this frame gets no animFrame step and no top-lane tick. The bottom
                           // lanes are ticked just above, so they keep running.
                           return;
                        }
                     }

                     // The first ready fighter pauses the battle and requests screen 0. Its keys
                     // are handled by mode 0 in handleBattleKey.
                     if(heroes[unitIdx].tickEffects(196)) {
                        battleRunning = true;
                        Character.activeHero = unitIdx;
                        animFrame = 0;
                        setBattleMode(0);
                     }
                  }

                  heroes[unitIdx].act();
               }
            }

            // The result screen (6) opens only after every bottom lane is idle, so it never cuts
            // off a running effect. Level 27 with selected id 0 (the prologue) starts a phase-3
            // fade instead.
            if(Block.defeatedCount == foeCount && heroes[Character.activeHero].status == 0 && noLanesActive()) {
               if(levelNumber == 27 && Camera.getSceneId() == 0) {
                  phase = 3;
                  fadingToBlack = true;
               } else {
                  setBattleMode(6);
               }
            }

            for(unitIdx = 0; unitIdx < foeCount; ++unitIdx) {
               if(foes[unitIdx].active) {
                  foes[unitIdx].act(unitIdx);
               }
            }
         } catch (Exception ex) {
            // Any exception in the fight update is only printed. The frame still advances
            // animFrame and ticks both lane sets.
            System.out.println(new StringBuffer().append(" updateGameFight er : ").append(ex).toString());
         }
         break;
      case 2:
      case 3:
      case 5:
      case 10:
      case 11:
      default:
         break;
      case 4:
      case 9:
      case 12:
         updateFighters();
         updateEffects();
         break;
      case 6:
         int idx;
         for(idx = 0; idx < heroes.length; ++idx) {
            if(heroes[idx].active) {
               heroes[idx].act();
            }
         }

         ++victoryTicks;
         // Three panels appear at frames 1, 7 and 13, 37 px apart (y 134, 171, 208). A panel is
         // skipped when findFreeLane reports -1.
         if(victoryTicks == 1) {
            if((idx = findFreeLane()) != -1) {
               buttonPanels[idx].placeAt(120 + Camera.viewX, 134 + Camera.viewY, 16);
            }
         } else {
            int lane;
            if(victoryTicks == 7) {
               if((lane = findFreeLane()) != -1) {
                  buttonPanels[lane].placeAt(120 + Camera.viewX, 171 + Camera.viewY, 16);
               }
            } else if(victoryTicks == 13 && (idx = findFreeLane()) != -1) {
               buttonPanels[idx].placeAt(120 + Camera.viewX, 208 + Camera.viewY, 16);
            }
         }

         if(victoryTicks == 80) {
            // At frame 80, all three gauges must be within their startLevel to open the dialog, and
            // only if it is not open yet. If any gauge is above, the result becomes 1 instead.
            // This assumes heroes holds at least three fighters.
            if(heroes[0].level <= heroes[0].startLevel && heroes[1].level <= heroes[1].startLevel && heroes[2].level <= heroes[2].startLevel) {
               if(transitionCode == 0) {
                  resultShowing = false;
                  transitionCode = 88;
                  animFrame = 0;
                  frameCounter = 0;
               }
            } else if(battleResult == 0) {
               battleResult = 1;
            }
         }

         // At frame 130 the dialog is forced open if confirm has not opened it yet.
         if(resultShowing && victoryTicks == 130) {
            resultShowing = false;
            transitionCode = 88;
            animFrame = 0;
            frameCounter = 0;
         }
         break;
      case 7:
         if(phase == 2) {
            changeMode(5);
            state = 4;
         }
         break;
      case 8:
         // frameCounter keeps rising past 20, so this branch fires exactly once per entry into
         // mode 8.
         if(frameCounter == 20) {
            if(battleResult == 0) {
               animFrame = 0;
               transitionCode = 66;
            } else {
               heroes[Character.activeHero].energy = 0;
               heroes[Character.activeHero].setState((byte)0);
               battleRunning = false;
               setBattleMode(1);
            }
         }

         ++frameCounter;
      }

      // Mode 0 animates four times faster and mode 6 twice as fast as the other modes.
      if(mode == 0) {
         animFrame += 4;
      } else if(mode == 6) {
         animFrame += 2;
      } else {
         ++animFrame;
      }

      tickBottomLanes();
      tickTopLanes();
   }

   private static void updateFighters() {
      int idx;
      // The last slot of heroes is left out here, as it is in the HUD loop.
      for(idx = 0; idx < memberCount - 1; ++idx) {
         if(heroes[idx].active) {
            heroes[idx].act();
         }
      }

      for(idx = 0; idx < foeCount; ++idx) {
         if(foes[idx].active) {
            foes[idx].act(idx);
         }
      }

   }

   static void resetDeadUnits() {
      for(int idx = 0; idx < heroes.length; ++idx) {
         // Units with status 8 come back at 1 hp.
         if(heroes[idx].status == 8) {
            heroes[idx].setState((byte)0);
            heroes[idx].hp = 1;
         }
      }

   }

   static boolean isBusy() {
      int i;
      for(i = 0; i < foeCount; ++i) {
         if(foes[i].active && foes[i].status != 0) {
            return true;
         }
      }

      for(i = 0; i < buttonPanels.length; ++i) {
         if(buttonPanels[i].active) {
            return true;
         }
      }

      for(i = 0; i < heroes.length; ++i) {
         // Status 8 units do not keep the battle busy, and neither do idle ones. Any active button
         // panel does.
         if(heroes[i].active && heroes[i].status != 0 && heroes[i].status != 8) {
            return true;
         }
      }

      return false;
   }

   private static boolean isLiveTarget(int slot) {
      // Only the first foeCount - defeatedCount targetSlots count. A count of 0 or less makes every
      // slot fail.
      int count = foeCount - Block.defeatedCount;

      for(int i = 0; i < count; ++i) {
         if(slot == ResourceLoader.targetSlots[i]) {
            return true;
         }
      }

      return false;
   }

   // Handles one key action for the current battle menu mode.
   private static void handleBattleKey(int action) {
      switch(mode) {
      case 0:
         switch(action) {
         case 3:
            ResourceLoader.decrementCursor(0, 5);
            break;
         case 4:
            ResourceLoader.incrementCursor(5, 0);
            break;
         case 5:
            int rememberedTarget = heroes[Character.activeHero].chosenIndex;
            switch(ResourceLoader.menuCursor) {
            case 0:
               Character.heroAction = 2;
               setBattleMode(4);
               // A remembered target of -1, or one no longer among the first foeCount - defeatedCount
               // keys, falls back to targetSlots[0].
               if(rememberedTarget == -1) {
                  ResourceLoader.targetSlot = ResourceLoader.targetSlots[0];
               } else if(!isLiveTarget(rememberedTarget)) {
                  ResourceLoader.targetSlot = ResourceLoader.targetSlots[0];
               } else {
                  ResourceLoader.targetSlot = rememberedTarget;
               }
               break;
            case 1:
               Character.heroAction = 11;
               setBattleMode(3);
               if(rememberedTarget == -1) {
                  ResourceLoader.targetSlot = ResourceLoader.targetSlots[0];
               } else if(!isLiveTarget(rememberedTarget)) {
                  ResourceLoader.targetSlot = ResourceLoader.targetSlots[0];
               } else {
                  ResourceLoader.targetSlot = rememberedTarget;
               }
               break;
            case 2:
               Character.heroAction = 9;
               if(rememberedTarget == -1) {
                  ResourceLoader.targetSlot = ResourceLoader.targetSlots[0];
               } else if(!isLiveTarget(rememberedTarget)) {
                  ResourceLoader.targetSlot = ResourceLoader.targetSlots[0];
               } else {
                  ResourceLoader.targetSlot = rememberedTarget;
               }

               ResourceLoader.areaAttack = true;
               // With rage already at maxRage the action starts at once. Otherwise mode 10 shows until
               // any key returns to mode 0.
               if(heroes[Character.activeHero].rage == heroes[Character.activeHero].maxRage) {
                  heroes[Character.activeHero].setState((byte)9);
                  setBattleMode(1);
               } else {
                  mode = 10;
               }
               break;
            case 3:
               setBattleMode(5);
               break;
            case 4:
               EffectSprite.spawn(heroes[Character.activeHero].posX, heroes[Character.activeHero].posY - 12, 27, 0, -1, 0, 0, -1, 29);
               setBattleMode(1);
               break;
            case 5:
               // A roll of 3 on a level below 20 or from 28 up gives result 0. Every other case
               // gives 1, which mode 8 turns into a return to screen 1.
               if(ResourceLoader.randomInt(0, 3) == 3 && (levelNumber >= 28 || levelNumber < 20)) {
                  battleResult = 0;
               } else {
                  battleResult = 1;
               }

               frameCounter = 0;
               setBattleMode(8);
            }

            return;
         }
      case 1:
      case 2:
      default:
         break;
      case 3:
         switch(action) {
         case 1:
         case 3:
            battleListIndex = ResourceLoader.previousIndex(0, battleListIndex);
            battleListRow = ResourceLoader.previousIndex(0, battleListRow);
            break;
         case 2:
         case 4:
            battleListIndex = ResourceLoader.nextIndex(spellsPerHero - 1, battleListIndex);
            battleListRow = ResourceLoader.nextIndex(2, battleListRow);
            break;
         case 5:
            // The chosen column is saved before the cursors reset, because confirmSpell reads it
            // as the skill index.
            ResourceLoader.selectedMagic = battleListIndex;
            battleListIndex = 0;
            battleListRow = 0;
            confirmSpell();
            break;
         case 6:
            mode = 0;
            battleListIndex = 0;
            battleListRow = 0;
         }
         break;
      case 4:
         // The upper bound uses the same count as isLiveTarget, so the cursor stays inside the keys it
         // accepts.
         int lastIndex = foeCount - Block.defeatedCount - 1;
         switch(action) {
         case 1:
            ResourceLoader.incrementTargetCursor(lastIndex, 0);
            break;
         case 2:
            ResourceLoader.decrementTargetCursor(lastIndex, 0);
            break;
         case 5:
            Actor.targetFoe = ResourceLoader.targetSlot;
            int actor = Character.activeHero;
            ResourceLoader.areaAttack = false;
            heroes[actor].chosenIndex = ResourceLoader.targetSlot;
            if(Character.heroAction == 11) {
               heroes[actor].setState((byte)11);
            } else if(Character.heroAction == 9) {
               ResourceLoader.cursorPos = actor;
               ResourceLoader.areaAttack = true;
               heroes[actor].setState((byte)9);
            } else {
               heroes[actor].setState((byte)13);
            }

            setBattleMode(1);
            break;
         case 6:
            setBattleMode(0);
         }
         break;
      case 5:
         switch(action) {
         case 1:
            if(goodsCount > 0) {
               battleListIndex = ResourceLoader.previousIndex(0, battleListIndex);
               battleListRow = ResourceLoader.previousIndex(0, battleListRow);
            }
            break;
         case 2:
            if(goodsCount > 0) {
               battleListIndex = ResourceLoader.nextIndex(goodsCount - 1, battleListIndex);
               // battleListIndex may run up to goodsCount - 1, but battleListRow stops at row 2. With goodsCount 5,
               // battleListIndex covers 0..4 and battleListRow 0..2. goodsCount 0 blocks every move and confirm.
               battleListRow = ResourceLoader.nextIndex(goodsCount > 2 ? 2 : goodsCount - 1, battleListRow);
            }
            break;
         case 5:
            // A slot holding -1 is empty and cannot be used.
            if(goodsCount > 0 && goodsRows[battleListIndex] != -1) {
               ResourceLoader.cursorPos = Character.activeHero;
               if(Player.items[goodsRows[battleListIndex]][0] == 10) {
                  freeCursor = true;
               } else {
                  freeCursor = false;
               }

               setBattleMode(12);
            }
            break;
         case 6:
            setBattleMode(0);
         }
         break;
      case 6:
         switch(action) {
         case 5:
            // Confirm is ignored for the first 30 frames of this mode and after the dialog has
            // opened.
            if(resultShowing && victoryTicks > 30) {
               // While the result is still 0, the first confirm with any gauge above startLevel
               // only sets the result to 1. A later confirm opens the dialog, and only once no
               // lane is active.
               if(battleResult == 0 && (heroes[0].level > heroes[0].startLevel || heroes[1].level > heroes[1].startLevel || heroes[2].level > heroes[2].startLevel)) {
                  battleResult = 1;
                  return;
               }

               if(noLanesActive()) {
                  resultShowing = false;
                  animFrame = 0;
                  frameCounter = 0;
                  transitionCode = 88;
               }
            }
         }
         break;
      case 7:
      case 8:
         return;
      case 9:
         switch(action) {
         case 1:
            ResourceLoader.moveCursorRight(0, memberCount - 2);
            break;
         case 2:
            ResourceLoader.moveCursorLeft(0, memberCount - 2);
            break;
         case 5:
            heroes[Character.activeHero].setState((byte)11);
            setBattleMode(1);
            break;
         case 6:
            setBattleMode(3);
         }
         break;
      case 10:
         if(action != 0) {
            mode = 0;
         }
         break;
      case 11:
         if(action != 0) {
            mode = 3;
         }
         break;
      case 12:
         switch(action) {
         case 1:
            ResourceLoader.moveCursorRight(0, memberCount - 2);
            break;
         case 2:
            ResourceLoader.moveCursorLeft(0, memberCount - 2);
            break;
         case 5:
            int[] card = Player.items[goodsRows[battleListIndex]];
            // card[1] picks the stat. 1 heals hp, 2 restores mp, 3 restores ap (shopItems column
            // 4, 5, 6), and each is clamped to its max. 10 revives a unit with status 8 and then
            // heals it. The floating number shows the full item value, not the clamped gain.
            switch(card[1]) {
            case 1:
               heroes[ResourceLoader.cursorPos].hp += ResourceLoader.shopItems[card[0]][4];
               EffectSprite.spawn(heroes[ResourceLoader.cursorPos].posX, heroes[ResourceLoader.cursorPos].posY - 5, 28, 0, -1, 0, 0, -1, 30);
               if(heroes[ResourceLoader.cursorPos].hp > heroes[ResourceLoader.cursorPos].maxHp) {
                  heroes[ResourceLoader.cursorPos].hp = heroes[ResourceLoader.cursorPos].maxHp;
               }

               spawnNumber(heroes[ResourceLoader.cursorPos].posX - 5, heroes[ResourceLoader.cursorPos].posY - 45, ResourceLoader.shopItems[card[0]][4], 2);
               break;
            case 2:
               heroes[ResourceLoader.cursorPos].mp += ResourceLoader.shopItems[card[0]][5];
               EffectSprite.spawn(heroes[ResourceLoader.cursorPos].posX, heroes[ResourceLoader.cursorPos].posY - 5, 28, 0, -1, 0, 0, -1, 30);
               if(heroes[ResourceLoader.cursorPos].mp > heroes[ResourceLoader.cursorPos].maxMp) {
                  heroes[ResourceLoader.cursorPos].mp = heroes[ResourceLoader.cursorPos].maxMp;
               }

               spawnNumber(heroes[ResourceLoader.cursorPos].posX - 5, heroes[ResourceLoader.cursorPos].posY - 45, ResourceLoader.shopItems[card[0]][5], 3);
               break;
            case 3:
               heroes[ResourceLoader.cursorPos].rage += ResourceLoader.shopItems[card[0]][6];
               EffectSprite.spawn(heroes[ResourceLoader.cursorPos].posX, heroes[ResourceLoader.cursorPos].posY - 5, 28, 0, -1, 0, 0, -1, 30);
               if(heroes[ResourceLoader.cursorPos].rage > heroes[ResourceLoader.cursorPos].maxRage) {
                  heroes[ResourceLoader.cursorPos].rage = heroes[ResourceLoader.cursorPos].maxRage;
               }

               spawnNumber(heroes[ResourceLoader.cursorPos].posX - 5, heroes[ResourceLoader.cursorPos].posY - 45, ResourceLoader.shopItems[card[0]][6], 4);
               break;
            case 10:
               if(heroes[ResourceLoader.cursorPos].status == 8) {
                  heroes[ResourceLoader.cursorPos].setState((byte)0);
                  slots[ResourceLoader.cursorPos] = (byte)ResourceLoader.cursorPos;
               }

               heroes[ResourceLoader.cursorPos].hp += ResourceLoader.shopItems[card[0]][4];
               EffectSprite.spawn(heroes[ResourceLoader.cursorPos].posX, heroes[ResourceLoader.cursorPos].posY - 5, 28, 0, -1, 0, 0, -1, 30);
               if(heroes[ResourceLoader.cursorPos].hp > heroes[ResourceLoader.cursorPos].maxHp) {
                  heroes[ResourceLoader.cursorPos].hp = heroes[ResourceLoader.cursorPos].maxHp;
               }

               spawnNumber(heroes[ResourceLoader.cursorPos].posX - 5, heroes[ResourceLoader.cursorPos].posY - 45, ResourceLoader.shopItems[card[0]][4], 2);
            }

            Player.removeItem(goodsRows[battleListIndex], card[1]);
            // A card whose field 4 is -1 is single-use, so its slot is emptied.
            if(card[4] == -1) {
               goodsRows[battleListIndex] = -1;
            }

            // Using a card ends the actor's turn and resumes the battle.
            heroes[Character.activeHero].energy = 0;
            battleRunning = false;
            setBattleMode(1);
            break;
         case 6:
            setBattleMode(5);
         }
      }

   }

   static int getAttackOffsetY(int foeKind, int foeSlot) {
      int offsetY = 0;
      // foeCount 2 ignores foeKind. For other modes, foeKind 15 never gets a bonus, and foeSlots
      // other than 0 and 1 get 0.
      if(foeCount == 1) {
         if(Actor.targetHero == 2) {
            switch(foeKind) {
            case 11:
            case 12:
            case 13:
            case 14:
            case 16:
            case 18:
            case 19:
            case 25:
            case 26:
            case 28:
               offsetY = 20;
               break;
            default:
               break;
            }
         }
      } else if(foeCount == 2) {
         if(foeSlot == 0) {
            if(Actor.targetHero == 0) {
               offsetY = 20;
            } else if(Actor.targetHero == 1) {
               offsetY = 0;
            } else {
               offsetY = 20;
            }
         } else if(Actor.targetHero == 0) {
            offsetY = 3;
         } else if(Actor.targetHero == 1) {
            offsetY = 0;
         } else {
            offsetY = 5;
         }
      } else if(foeSlot == 0) {
         if(Actor.targetHero == 2 && foeKind != 15) {
            offsetY = 15;
         }
      } else if(foeSlot == 1) {
         if(Actor.targetHero == 0) {
            if(foeKind != 15) {
               offsetY = 20;
            }
         } else if(Actor.targetHero == 2 && foeKind != 15) {
            offsetY = 20;
         }
      }

      return offsetY;
   }

   private static void confirmSpell() {
      ResourceLoader.cursorPos = Character.activeHero;
      freeCursor = false;
      switch(Character.activeHero) {
      case 0:
         // Costs come from spellCosts, five entries per fighter, read at selectedMagic + 5 * fighter.
         // Fighter 1 with skill 3 reads spellCosts[8]. Only the check happens here; no mp is taken.
         if(heroes[Character.activeHero].mp >= spellCosts[ResourceLoader.selectedMagic]) {
            switch(ResourceLoader.selectedMagic) {
            case 2:
               ResourceLoader.areaAttack = true;
               heroes[0].setState((byte)11);
               setBattleMode(1);
               break;
            case 3:
               setBattleMode(9);
               break;
            case 4:
               heroes[0].setState((byte)11);
               setBattleMode(1);
               break;
            default:
               setBattleMode(4);
            }
         } else {
            // Mode 11 waits for any non-zero action, then goes back to the mode 3 list.
            mode = 11;
         }
         break;
      case 1:
         if(heroes[1].mp >= spellCosts[ResourceLoader.selectedMagic + 5]) {
            switch(ResourceLoader.selectedMagic) {
            case 2:
               ResourceLoader.areaAttack = true;
               heroes[1].setState((byte)11);
               setBattleMode(1);
               break;
            case 3:
            default:
               setBattleMode(4);
               break;
            case 4:
               heroes[1].setState((byte)11);
               setBattleMode(1);
            }
         } else {
            mode = 11;
         }
         break;
      case 2:
         if(heroes[2].mp >= spellCosts[ResourceLoader.selectedMagic + 10]) {
            if(ResourceLoader.selectedMagic == 4) {
               freeCursor = true;
            }

            switch(ResourceLoader.selectedMagic) {
            case 0:
            case 1:
               setBattleMode(4);
               break;
            case 2:
               ResourceLoader.areaAttack = true;
               heroes[2].setState((byte)11);
               setBattleMode(1);
               break;
            case 3:
               heroes[2].setState((byte)11);
               setBattleMode(1);
               break;
            case 4:
               setBattleMode(9);
            }
         } else {
            mode = 11;
         }
      }

   }

   private void paintBattleScene(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.drawImage(ResourceLoader.logoImages[3], 0, 31, 20);
      if(heroes[Character.activeHero].status == 9 && mode == 1) {
         g.setClip(0, 0, 240, 320);
         // The overlay scrolls 16 px a frame and wraps at the image width. Two columns keep the
         // wrap seam covered.
         skillBackOffset += 16;
         if(skillBackOffset >= ResourceLoader.skillBackImage.getWidth()) {
            skillBackOffset = 0;
         }

         for(int col = 0; col < 2; ++col) {
            for(int row = 0; row < 5; ++row) {
               g.drawImage(ResourceLoader.skillBackImage, ResourceLoader.skillBackImage.getWidth() * col - skillBackOffset, ResourceLoader.skillBackImage.getHeight() * row, 20);
            }
         }
      }

      if(Block.skillFlash) {
         ++flashFrame;
         // Three images cycle one per frame. After 24 frames (8 cycles) the flash ends, and every
         // unit without status 8 is set to state 3.
         if(flashFrame % 3 == 1) {
            g.drawImage(ResourceLoader.skillImages[0], 0, 30, 20);
         }

         if(flashFrame % 3 == 2) {
            g.drawImage(ResourceLoader.skillImages[1], 0, 30, 20);
         }

         if(flashFrame % 3 == 0) {
            g.drawImage(ResourceLoader.skillImages[2], 0, 30, 20);
         }

         if(flashFrame == 24) {
            flashFrame = 0;
            Block.skillFlash = false;
            Block.foeAction = 9;

            for(int k = 0; k < memberCount - 1; ++k) {
               if(heroes[k].status != 8) {
                  heroes[k].setState((byte)3);
               }
            }
         }
      }

      drawSortedSprites(g);
      // blinkToggle flips every frame, which makes a full ap bar blink.
      if(blinkToggle > 0) {
         blinkToggle = 0;
      } else {
         blinkToggle = 1;
      }

      g.setClip(0, 0, 240, 320);
      g.drawImage(ResourceLoader.fightMenuImages[0], 0, 320 - ResourceLoader.fightMenuImages[0].getHeight(), 20);

      for(int unit = 0; unit < memberCount - 1; ++unit) {
         g.setClip(0, 0, 240, 320);
         // Each gap is the width in pixels of the black cover over the empty right part of a 47-px
         // bar. For example, hp 30 of maxHp 60 gives 47 - 1410/60 = 47 - 23 = 24. maxHp, maxMp and
         // maxRage must be nonzero here.
         int hpGap = 47 - 47 * heroes[unit].hp / heroes[unit].maxHp;
         int mpGap = 47 - 47 * heroes[unit].mp / heroes[unit].maxMp;
         int apGap = 47 - 47 * heroes[unit].rage / heroes[unit].maxRage;
         g.setColor(0);
         g.fillRect(32 + unit * 79 + 47 - hpGap, 290, hpGap, 7);
         g.fillRect(32 + unit * 79 + 47 - mpGap, 300, mpGap, 7);
         if(heroes[unit].rage != heroes[unit].maxRage) {
            g.fillRect(32 + unit * 79 + 47 - apGap, 310, apGap, 7);
         } else {
            g.setColor(blinkToggle == 0?100135:16777215);
            // A full ap bar has a gap of 0, so it is drawn across all 47 px in the blink colour.
            g.fillRect(32 + unit * 79 - apGap, 310, 47, 7);
         }

         g.setClip(0, 0, 240, 320);
         // The current value is right-aligned so that it ends near x 53 plus the slot offset,
         // moving 4 px left per digit. The max value starts at x 60.
         ResourceLoader.drawNumber(g, heroes[unit].hp, 53 - (String.valueOf(heroes[unit].hp).length() << 2) + unit * 79, 291, 4, 5, ResourceLoader.valueNumImage);
         ResourceLoader.drawNumber(g, heroes[unit].maxHp, 60 + unit * 79, 291, 4, 5, ResourceLoader.valueNumImage);
         ResourceLoader.drawNumber(g, heroes[unit].mp, 53 - (String.valueOf(heroes[unit].mp).length() << 2) + unit * 79, 301, 4, 5, ResourceLoader.valueNumImage);
         ResourceLoader.drawNumber(g, heroes[unit].maxMp, 60 + unit * 79, 301, 4, 5, ResourceLoader.valueNumImage);
         ResourceLoader.drawNumber(g, heroes[unit].rage, 53 - (String.valueOf(heroes[unit].rage).length() << 2) + unit * 79, 311, 4, 5, ResourceLoader.valueNumImage);
         ResourceLoader.drawNumber(g, heroes[unit].maxRage, 60 + unit * 79, 311, 4, 5, ResourceLoader.valueNumImage);
         g.setClip(0, 0, 240, 320);

         for(int row = 0; row < 3; ++row) {
            g.drawImage(ResourceLoader.fightMenuImages[10], unit * 79 + 54, 291 + row * 10, 20);
         }
      }

      g.setColor(21885);
      // The filled rectangle covers the 79-px HUD slots after the last shown unit. With memberCount
      // 3, two units are shown and the fill starts at x 160.
      g.fillRect((memberCount - 1) * 79 + 2, 289, (4 - memberCount) * 79, 33);
   }

    private static String[] textLines;


    private static void drawTimeBar(Graphics g) {
        // 血条 框 背景 图片
        g.setClip(0, 0, 240, 320);
        g.drawImage(ResourceLoader.fightMenuImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
        if (mode != 6) {
            for (int i = 0; i < foeCount; ++i) {
                if (foes[i].active) {
                    // Icon x is 208 - energy, e.g. energy 50 puts it at 158. In mode 6 only the
                    // bar frame is drawn.
                    Block.drawIcon(g, 196 - foes[i].energy + 12, 6, 3, ResourceLoader.fightMenuImages[2]);
                }
            }

            // The loop stops at memberCount - 1, like the draw queue in drawSortedSprites. Entries
            // in status 8 get no icon.
            for (int j = 0; j < memberCount - 1; ++j) {
                if (heroes[j].active && heroes[j].status != 8) {
                    Character.drawIcon(g, 196 - heroes[j].energy + 12, 6, heroes[j].partySlot, ResourceLoader.fightMenuImages[2]);
                }
            }

        }
    }


    private void drawCommandBar(Graphics g) {
        // 选择菜单界面
        paintBattleScene(g);
        drawTimeBar(g);

        g.setClip(0, 0, 240, 320);
        g.drawImage(ResourceLoader.fightMenuImages[3], 0,
                320 - ResourceLoader.fightMenuImages[3].getHeight() - ResourceLoader.fightMenuImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
        int cursorJitter = 0, markerJitter = 0;
        GameMenu.frameTick++;
        // About half the frames shift the cursor up and the marker right by 1 px, giving a jitter.
        if (GameMenu.tickPhase(10) < 5) {

            cursorJitter = 1;
            markerJitter = 1;
        }

        // 绘制游标 持续跳动
        g.drawImage(ResourceLoader.fightMenuImages[5],
                ResourceLoader.menuCursor * (ResourceLoader.fightMenuImages[3].getWidth() / 6 - 1),
                320 - ResourceLoader.fightMenuImages[3].getHeight()
                        - ResourceLoader.fightMenuImages[0].getHeight() - cursorJitter,
                Graphics.TOP | Graphics.LEFT);
        Camera.drawFrame(g, ResourceLoader.menuCursor * (ResourceLoader.fightMenuImages[3].getWidth() / 6 - 1) + 4,
                320 - ResourceLoader.fightMenuImages[3].getHeight()
                        - ResourceLoader.fightMenuImages[0].getHeight() + 5 - cursorJitter,
                ResourceLoader.fightMenuImages[4].getWidth() / 6, ResourceLoader.fightMenuImages[4].getHeight(), ResourceLoader.menuCursor,
                ResourceLoader.fightMenuImages[4]);


        // Places the marker left of the current character, offset by half its width, 6 px and the
        // marker's own width, in camera space.
        Camera.drawClippedFrame(g, heroes[Character.activeHero].posX
                        - (heroes[Character.activeHero].width >> 1) - 6 - ResourceLoader.fightMenuImages[9].getWidth() - Camera.viewX + markerJitter,
                heroes[Character.activeHero].posY
                        - (heroes[Character.activeHero].height >> 1) - 5 - Camera.viewY, ResourceLoader.fightMenuImages[9].getWidth(),
                ResourceLoader.fightMenuImages[9].getHeight(), 0, ResourceLoader.fightMenuImages[9]);

        // Mode 10 overlays the image and the red notice on top of the menu.
        if (mode == 10) {

            g.drawImage(ResourceLoader.gameImages[14], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
            g.setColor(0xFF0000);
            g.drawString("怒气不足", 120, 60 + ((320 - ResourceLoader.gameImages[11].getHeight()) >> 1), Graphics.TOP | Graphics.HCENTER);
        }
    }


    private void drawBackdrop(Graphics g) {
        paintBattleScene(g);
        drawTimeBar(g);
    }

    /**
     * Splits a 64 px column into total equal segments. The remainder goes below segment 0, so the
     * last segment ends at y 89. For example, total 3 gives h 21, remainder 1, and tops at 25, 47
     * and 68. With spellsPerHero 0 the height is 0 and nothing shows. Otherwise total must not be 0.
     */
    private static void drawScrollThumb(Graphics g, int index, int total) {
        g.setColor(0xffe484);

        int h = 0, remainder = 0;

        if (spellsPerHero != 0) {
            h = 64 / total;
            remainder = 64 % total;
        }

        if (index == 0) {
            g.fillRect(159, 25 + h * index, 3, h);
        } else {
            g.fillRect(159, 25 + h * index + remainder, 3, h);
        }

    }


    private void drawSelectedMarker(Graphics g) {
        paintBattleScene(g);
        drawTimeBar(g);
        int markerJitter = 0;
        GameMenu.frameTick++;
        if (GameMenu.tickPhase(10) < 5) {
            markerJitter = 1;
        }
        // heroPositions holds packed pairs: x at 2i and y at 2i + 1. These are screen positions, so
        // no camera offset is taken off.
        Camera.drawClippedFrame(g,
                heroPositions[ResourceLoader.cursorPos << 1]
                        - (heroes[ResourceLoader.cursorPos].width >> 1) - 6 - ResourceLoader.fightMenuImages[9].getWidth() + markerJitter,
                heroPositions[ResourceLoader.cursorPos << 1 | 1]
                        - (heroes[ResourceLoader.cursorPos].height >> 1) - 5, ResourceLoader.fightMenuImages[9].getWidth(),
                ResourceLoader.fightMenuImages[9].getHeight(), 0, ResourceLoader.fightMenuImages[9]);
    }


    /**
     * Fills goodsRows with the indices of Player.items rows whose id is not -1 and whose
     * column 1 is not 9. goodsCount counts every such row, even those that find no free goodsRows slot,
     * so it can exceed goodsRows.length.
     */
    static void resetGoods() {
        int excludedKind = 9;
        for (int j = 0; j < goodsRows.length; j++) {
            goodsRows[j] = -1;

        }
        goodsCount = 0;


        if (Player.items != null && Player.items != null) {
            for (int m = 0; m < goodsRows.length; m++) {
                goodsRows[m] = -1;

            }
            goodsCount = 0;
            for (int i = 0; i < Player.items.length; i++) {
                if (Player.items[i][0] != -1) {

                    int freeSlot = -1;

                    for (int j = 0; j < goodsRows.length; j++) {
                        if (goodsRows[j] == -1) {
                            freeSlot = j;
                            break;
                        }
                    }

                    if (Player.items[i][1] != excludedKind) {
                        if (freeSlot != -1) {
                            goodsRows[freeSlot] = i;
                        }
                        goodsCount++;
                    }
                }
            }

        } else {
            System.out.println(" shop null or goods null");
        }


    }


    private void drawSortedSprites(Graphics graphics) {


        int drawIndex = 0;

        int entityY = 0;
        for (int i = 0; i < memberCount - 1; i++) {
            if (heroes[i].active) {
                // Heroes in these statuses sort 1000 lower and the rest 1000 higher. For example,
                // a hero at posY 150 sorts at -850 in status 0 and at 1150 otherwise. Blocks
                // with posY between those values therefore draw over the first and under the
                // second.
                if (heroes[i].status == 0 || heroes[i].status == 6 || heroes[i].status == 8 || heroes[i].status == 3 || heroes[i].status == 5) {

                    entityY = heroes[i].posY - 1000;

                } else {
                    entityY = heroes[i].posY + 1000;

                }
                // drawQueue must have at least (memberCount - 1) + foeCount rows, or this write
                // goes out of bounds.
                addDrawEntry(drawIndex, 1, i, entityY);
                drawIndex++;
            }


        }
        for (int i = 0; i < foeCount; ++i) {
            if (foes[i].active) {
                addDrawEntry(drawIndex, 2, i, foes[i].posY);
                drawIndex++;
            }

        }

        sortDrawQueue(drawIndex);
        for (int i = 0; i < drawCount; ++i) {
            switch (drawQueue[i][0]) {


                case 1:
                    heroes[drawQueue[i][1]].paint(graphics);
                    if (heroes[drawQueue[i][1]].isBurning) {
                        ResourceLoader.drawImageClipped(graphics, 36, 0, 12, 12,
                                Camera.toScreenX(heroes[drawQueue[i][1]].posX) - 6,
                                Camera.toScreenY(heroes[drawQueue[i][1]].posY)
                                        - heroes[drawQueue[i][1]].height - 6,
                                ResourceLoader.bufImage);
                    }
                    break;
                case 2:

                    foes[drawQueue[i][1]].paint(graphics);
                    if (foes[drawQueue[i][1]].hasShield) {
                        ResourceLoader.drawImageClipped(graphics, 0, 0, 12, 12,
                                Camera.toScreenX(foes[drawQueue[i][1]].posX) - 18,
                                Camera.toScreenY(foes[drawQueue[i][1]].posY)
                                        - foes[drawQueue[i][1]].height - 6,
                                ResourceLoader.bufImage);
                    }
                    if (foes[drawQueue[i][1]].hasPoison) {
                        ResourceLoader.drawImageClipped(graphics, 12, 0, 12, 12,
                                Camera.toScreenX(foes[drawQueue[i][1]].posX) - 6,
                                Camera.toScreenY(foes[drawQueue[i][1]].posY)
                                        - foes[drawQueue[i][1]].height - 6,
                                ResourceLoader.bufImage);
                    }
                    if (foes[drawQueue[i][1]].isStunned) {
                        ResourceLoader.drawImageClipped(graphics, 24, 0, 12, 12,
                                Camera.toScreenX(foes[drawQueue[i][1]].posX) + 6,
                                Camera.toScreenY(foes[drawQueue[i][1]].posY)
                                        - foes[drawQueue[i][1]].height - 6,
                                ResourceLoader.bufImage);
                    }
                    break;


            }

        }

    }

    private static void addDrawEntry(int index, int type, int dataIndex, int y) {
        drawQueue[index][0] = type;
        drawQueue[index][1] = dataIndex;
        drawQueue[index][2] = y;
    }

    // 按 y 坐标冒泡排序，y 小的先绘制
    private static void sortDrawQueue(int count) {
        // Records how many entries are live so the draw loops that follow walk only the entries
        // filled this frame. Rows past count keep stale data from earlier frames and are never
        // read.
        drawCount = count;

        // Bubble sort in ascending sortY, so smaller y is painted first and ends up underneath.
        // Each pass settles the largest remaining key at position i.
        for (int i = count; --i >= 0; ) {
            for (int j = 0; j < i; j++) {
                // Rows are {type, index, sortY}. Swapping uses the strict ">" test, so entries
                // with equal sortY keep their insertion order. A row whose type is 0 is never
                // moved forward from position j by this comparison.
                if (drawQueue[j][0] != 0) {
                    if (drawQueue[j][2] > drawQueue[j + 1][2]) {
                        int[] tmp = new int[3];
                        tmp[0] = drawQueue[j][0];
                        tmp[1] = drawQueue[j][1];
                        tmp[2] = drawQueue[j][2];
                        drawQueue[j][0] = drawQueue[j + 1][0];
                        drawQueue[j + 1][0] = tmp[0];
                        drawQueue[j][1] = drawQueue[j + 1][1];
                        drawQueue[j + 1][1] = tmp[1];
                        drawQueue[j][2] = drawQueue[j + 1][2];
                        drawQueue[j + 1][2] = tmp[2];
                    }
                }
            }
        }
    }


    /**
     * Builds the party in the order {1, 2, ..., n-1, 0}, with the lead id last. Sizes outside 1..4
     * keep the previous partyRoles array, which must then be at least partySize long.
     */
    static void initParty(int partySize) {
        switch (partySize) {

            case 1:

                partyRoles = new int[]{0};

                break;
            case 2:
                partyRoles = new int[]{1, 0};
                break;
            case 3:
                partyRoles = new int[]{1, 2, 0};
                break;
            case 4:
                partyRoles = new int[]{1, 2, 3, 0};
                break;

        }
        memberCount = partySize;
        actors = new Player[partySize];

        Player.history = new int[20][4];

        for (int i = 0; i < actors.length; i++) {
            // Each actor starts historySpacing * i along, and Player.history is cleared before the actors
            // are built.
            actors[i] = new Player(partyRoles[i], historySpacing * i);
        }

    }


    private void drawGameWorld(Graphics graphics) {

        try {
            Camera.paintView(graphics);

            if (CapitalArt.isCapitalId(Camera.getSceneId())) {
                CapitalArt.drawCapitalFrame(graphics);
            }

            Camera.drawTileLayer(graphics);
            // The queue here needs room for memberCount actors, up to two entries per unit column
            // and one per mapObjects slot.
            int drawIndex = 0;
            int entityY = 0;

            for (int i = 0; i < memberCount; ++i) {
                entityY = actors[i].posY;
                addDrawEntry(drawIndex, 1, i, entityY);
                drawIndex++;
            }


            // units[1] is indexed with units[0].length, so both rows must be at least that long.
            for (int i = 0; i < units[0].length; ++i) {
                if (units[0][i].active) {
                    entityY = units[0][i].posY;
                    addDrawEntry(drawIndex, 2, i, entityY);
                    drawIndex++;
                }
                if (units[1][i].active) {
                    entityY = units[1][i].posY;
                    addDrawEntry(drawIndex, 3, i, entityY);
                    drawIndex++;
                }

            }

            if (mapObjects != null) {
                for (int i = 0; i < mapObjects.length; i++) {
                    if (mapObjects[i] != null && mapObjects[i].active) {
                        // Effects sort by their top edge (posY - height), unlike actors and units,
                        // which sort by posY.
                        entityY = mapObjects[i].posY - mapObjects[i].height;
                        addDrawEntry(drawIndex, 4, i, entityY);
                        drawIndex++;
                    }

                }
            }


            sortDrawQueue(drawIndex);
            for (int i = 0; i < drawCount; ++i) {
                switch (drawQueue[i][0]) {
                    case 1:


                        if (!transformForm.active) {

                            if (currentScreen != 10 && currentScreen != 11 && currentScreen != 15) {
                                actors[drawQueue[i][1]].render(graphics);


                            } else {

                                if (drawQueue[i][1] == 1 || drawQueue[i][1] == 2 || drawQueue[i][1] == 3) {
                                    actors[drawQueue[i][1]].paintSelf(graphics);
                                    actors[drawQueue[i][1]].update();
                                }
                                actors[0].paintSelf(graphics);
                            }
                        }
                        break;
                    case 2:


                        units[0][drawQueue[i][1]].paintSelf(graphics);


                        // The stageStates bounds check comes first, so a stage index past the
                        // table never reaches stages[]. In state 2 the unit is compared with the
                        // next stage's column 3, so stages needs an entry at getCurrentStage() +
                        // 1.
                        if ((GameData.getCurrentStage() < GameData.stageStates.length) && ((GameData.stageStates[GameData.getCurrentStage()] == 0 && units[0][drawQueue[i][1]].npcType == GameData.stages[GameData.getCurrentStage()][3])
                                || (GameData.stageStates[GameData.getCurrentStage()] == 1 && units[0][drawQueue[i][1]].npcType == GameData.stages[GameData.getCurrentStage()][4] && GameData.isAvailable())
                                || (GameData.stageStates[GameData.getCurrentStage()] == 2 && units[0][drawQueue[i][1]].npcType == GameData.stages[GameData.getCurrentStage() + 1][3]))) {

                            // Advanced once per matching unit per frame. It turns promptFrame on at
                            // 5, and off at 10 with a reset. It is not the countdown's
                            // countdownTicks, which updateWorld advances while countdownRunning is set.
                            taskBlinkTicks++;

                            if (taskBlinkTicks == 5) {
                                promptFrame = 1;

                            } else if (taskBlinkTicks == 10) {
                                promptFrame = 0;
                                taskBlinkTicks = 0;
                            }


                        }

                        break;
                    case 3:


                        units[1][drawQueue[i][1]].paintSelf(graphics);


                        break;
                    case 4:


                        mapObjects[drawQueue[i][1]].draw(graphics);

                        break;


                }

            }
            Camera.drawVariantFrames(graphics);
            Camera.tileAnimTick++;

            frameTicks++;

            Inventory.draw(graphics);


            Collision.drawChestReward(graphics);


            // Only the first active units[0] entry in range of actors[0] is taken. Its slot index
            // goes to GameData, and talkTarget becomes null when none is in range.
            Npc focused = null;
            for (int i = 0; i < units[0].length; i++) {
                if (units[0][i].active) {
                    if (actors[0].isInRange(units[0][i].posX, units[0][i].posY, units[0][i].height, units[0][i].getTalkRadius())) {
                        GameData.setNpcSlot(i);
                        focused = units[0][i];

                        break;
                    }
                }

            }
            talkTarget = focused;

            boolean isNear = false;
            if (focused != null) {
                if (facesTalkTarget(false) && state != 10) {

                    isNear = true;
                }
            }


            // If the focused unit does not qualify, the first active effect in groups 0, 5, 13 or
            // 17 (status 0), other than kinds 4 and 5, can raise the prompt instead.
            if (!isNear) {

                if (mapObjects != null) {
                    for (int i = 0; i < mapObjects.length; i++) {
                        if (mapObjects[i].group == 0 || mapObjects[i].group == 5 || mapObjects[i].group == 13 || (mapObjects[i].group == 17 && mapObjects[i].status == 0)) {
                            if (mapObjects[i].trapType != 4 && mapObjects[i].trapType != 5) {
                                if (mapObjects[i].triggered) {
                                    isNear = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }


            if (isNear) {

                promptBlinkTicks++;

                // The prompt blinks with a 10-frame period: on at tick 5, off and reset at tick
                // 10.
                if (promptBlinkTicks == 5) {
                    promptFrame = 1;

                } else if (promptBlinkTicks == 10) {
                    promptFrame = 0;
                    promptBlinkTicks = 0;

                }
                Camera.drawFrame(graphics, actors[0].posX
                                - Camera.viewX - 6,
                        actors[0].posY - Camera.viewY - 40, 15, 14, promptFrame, ResourceLoader.press5Image);


            }

            if (countdownRunning) {
                StringBuffer buffer = new StringBuffer();
                // Formats countdownSeconds as minutes:seconds with two-digit seconds, e.g. 125 gives
                // "2:05" and 7 gives "0:07".
                buffer.append(countdownSeconds / 60);
                buffer.append(":");

                int seconds = countdownSeconds % 60;
                if (seconds < 10) {
                    buffer.append("0");
                }

                buffer.append(seconds);

                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(190, 20, 30, 20);
                graphics.setColor(0xFFF000);
                graphics.drawRect(190, 20, 30, 20);
                // Below 60 the text alternates between red and white with the parity of
                // countdownTicks.
                if ((countdownSeconds < 60) && (countdownTicks & 1) == 0) {
                    graphics.setColor(0xFF0000);

                } else {
                    graphics.setColor(0xFFFFFF);
                }

                graphics.drawString(buffer.toString(), 195, 25, Graphics.TOP | Graphics.LEFT);


            }

            if (transformForm.active) {
                graphics.setColor(0);
                if (transformForm.group == 8) {
                    // Group 8 gets a filled 24x12 ellipse centred on the feet. The default shadow
                    // below is five rows 8, 12, 14, 12 and 8 px wide, from posY-2 to posY+2.
                    graphics.fillArc(Camera.toScreenX(transformForm.posX - 12), Camera.toScreenY(transformForm.posY - 6), 24, 12, 0, 360);


                } else if (transformForm.group == 40 || transformForm.group == 28 || transformForm.group == 29) {
                    // 这些形态不画影子

                } else if (transformForm.group == 10 || transformForm.group == 47) {
                    // 这些形态不画影子

                } else {

                    graphics.drawLine(Camera.toScreenX(transformForm.posX - 4), Camera.toScreenY(transformForm.posY - 2), Camera.toScreenX(transformForm.posX + 4), Camera.toScreenY(transformForm.posY - 2));
                    graphics.drawLine(Camera.toScreenX(transformForm.posX - 6), Camera.toScreenY(transformForm.posY - 1), Camera.toScreenX(transformForm.posX + 6), Camera.toScreenY(transformForm.posY - 1));
                    graphics.drawLine(Camera.toScreenX(transformForm.posX - 7), Camera.toScreenY(transformForm.posY), Camera.toScreenX(transformForm.posX + 7), Camera.toScreenY(transformForm.posY));
                    graphics.drawLine(Camera.toScreenX(transformForm.posX - 6), Camera.toScreenY(transformForm.posY + 1), Camera.toScreenX(transformForm.posX + 6), Camera.toScreenY(transformForm.posY + 1));
                    graphics.drawLine(Camera.toScreenX(transformForm.posX - 4), Camera.toScreenY(transformForm.posY + 2), Camera.toScreenX(transformForm.posX + 4), Camera.toScreenY(transformForm.posY + 2));
                }
                transformForm.paint(graphics);
            }

            if (encounterEffect.active) {
                Game.encounterPlaying = true;
                // The frame is advanced and drawn before active is checked again. The end handling
                // (sync units, screen state 5, hide coins) therefore runs in the same frame the
                // effect finishes.
                encounterEffect.loopFrame();
                encounterEffect.drawTimed(graphics);
                if (!encounterEffect.active) {
                    encounterPlaying = false;
                    Player.resetFollowers();
                    Game.setScreenState(5);
                    Collision.showChestReward = false;
                }
            }

            drawBonusEffect(graphics);

            Inventory.drawItems(graphics);

            // 天气渲染层
            Weather.drawLightning(graphics);

            // Snow covers the selected ids 26-30 and 43-48.
            if ((Camera.getSceneId() >= 26 && Camera.getSceneId() <= 30) || (Camera.getSceneId() >= 43 && Camera.getSceneId() <= 48)) {
                Weather.drawSnow(graphics, 0xffffff);

            }

            paintAreaBanner(graphics);

        } catch (Exception ex) {
            System.out.println(" game world draw err: " + ex);
        }


    }


    private static void updateWorld() {

        try {
            // World objects update only while transitionCode is 0. The inventory checks and the timer
            // below run either way.
            if (transitionCode == 0) {

                if (!transformForm.active) {

                    if (actors[0] != null) {
                        actors[0].update();
                    }

                } else {
                    transformForm.advanceFrame();

                    if (mapObjects != null) {
                        for (int i = 0; i < mapObjects.length; i++) {
                            if (mapObjects[i] != null && hitTest(mapObjects[i].posX, mapObjects[i].posY, mapObjects[i].width, mapObjects[i].height, true)) {
                                if (mapObjects[i].group == 16) {
                                    endTransform();
                                }

                            }
                        }
                    }

                    // Clamps the player to the map. The lower bounds are the sprite's width and
                    // height, and the upper bounds are the tile counts times 16, e.g. 40 columns
                    // give a maximum posX of 640.
                    if (transformForm.posX < transformForm.width) {
                        transformForm.posX = transformForm.width;
                    }
                    if (transformForm.posX > Camera.tileMap[0].length << 4) {
                        transformForm.posX = Camera.tileMap[0].length << 4;
                    }
                    if (transformForm.posY < transformForm.height) {
                        transformForm.posY = transformForm.height;
                    }
                    if (transformForm.posY > Camera.tileMap.length << 4) {
                        transformForm.posY = Camera.tileMap.length << 4;
                    }

                }

                if (currentScreen != 10 && currentScreen != 11 && currentScreen != 15) {
                    if (mapObjects != null) {
                        for (int i = 0; i < mapObjects.length; i++) {
                            if (mapObjects[i] != null && mapObjects[i].active) {
                                mapObjects[i].update();
                            }
                        }
                    }
                }
                if (currentScreen != 13 && currentScreen != 12) {
                    for (int i = 0; i < units[0].length; ++i) {
                        if (units[0][i].active) {
                            units[0][i].updateWalker();
                        }
                        if (units[1][i].active) {
                            units[1][i].updateWalker();
                        }
                    }
                }

            }

            if (currentScreen == 10 || currentScreen == 11) {
                Inventory.update();
            }

            if (currentScreen == 12) {
                Inventory.showFocus();


            }

            if (transitionCode == 0) {

                // -1 means no pending menu. Resetting it after triggerEvent makes the script start
                // only once.
                if (queuedDialog != -1) {
                    triggerEvent(1, queuedDialog);
                    changeMode(6);
                    queuedDialog = -1;
                }
            }

            // Moving phase on to 3 keeps mode 4 from being set again on later frames.
            if (phase == 2 && Camera.getSceneId() == 62) {
                changeMode(4);

                phase = 3;
            }

            if (countdownRunning) {

                // The post-increment compares the old value. countdownTicks runs 0..16, so
                // countdownSeconds drops once every 17 updates.
                if (countdownTicks++ >= 16) {
                    countdownTicks = 0;
                    countdownSeconds--;
                }

            }

            // Checked every update, not only while countdownRunning is set. Any value of 0 or below
            // switches to mode 5 and state 4.
            if (countdownSeconds <= 0) {
                changeMode(5);

                state = 4;
            }


            // Each trigger fires only while its triggered slot is -1. Map ids are checked one
            // after another, so ids 7 and 19 can fire two different slots in the same update.
            if (!ResourceLoader.loading) {
                if (Camera.getSceneId() == 1) {

                    if (Inventory.triggered[0] == -1) {

                        Inventory.trigger(0);
                    }
                    // This is true when the actor is off the point, while player is inactive.
                    if ((actors[0].posX != 478 || actors[0].posY != 278) && !transformForm.active) {


                        if (Inventory.triggered[1] == -1) {

                            Inventory.trigger(1);
                        }

                    }


                }
                if (Camera.getSceneId() == 5) {

                    if ((actors[0].posX != 365 || actors[0].posY != 243) && !transformForm.active) {
                        if (Inventory.triggered[2] == -1) {

                            Inventory.trigger(2);
                        }


                    }

                }

                if (Camera.getSceneId() == 7) {
                    if ((actors[0].posX != 533 || actors[0].posY != 330) && !transformForm.active) {
                        if (Inventory.triggered[3] == -1) {

                            Inventory.trigger(3);
                        }
                    }
                    // In the player branch both coordinates must differ from the point, joined
                    // with &&.
                    if (transformForm.posX != 533 && transformForm.posY != 330 && transformForm.active) {
                        if (Inventory.triggered[3] == -1) {

                            Inventory.trigger(3);
                        }
                    }

                }
                if (Camera.getSceneId() == 12) {
                    if (actors[0].posX >= 212 && actors[0].posY >= 76 && actors[0].posY <= 264 && !transformForm.active) {
                        if (Inventory.triggered[4] == -1) {

                            Inventory.trigger(4);
                        }

                    }
                    if (transformForm.posX > 212 && transformForm.posY > 76 && transformForm.posY <= 264 && transformForm.active) {
                        if (Inventory.triggered[4] == -1) {

                            Inventory.trigger(4);
                        }

                    }

                }


                if (Camera.getSceneId() == 7) {

                    if (memberCount == 3) {

                        if (Inventory.triggered[6] == -1) {
                            Inventory.trigger(6);
                        }

                    }

                }


                if (Camera.getSceneId() == 13) {

                    if ((actors[0].posX != 533 || actors[0].posY != 330) && !transformForm.active) {
                        if (Inventory.triggered[7] == -1) {

                            // Units are synced before trigger 7 fires.
                            Player.resetFollowers();
                            Inventory.trigger(7);
                        }

                    }

                }

                if (Camera.getSceneId() == 18) {

                    if (Inventory.triggered[9] == -1) {

                        Inventory.trigger(9);
                    }
                }
                if (Camera.getSceneId() == 19) {

                    if (Inventory.triggered[11] == -1) {

                        Inventory.trigger(11);
                    }
                }
                if (Camera.getSceneId() == 24) {
                    if (actors[0].posX <= 236 && actors[0].posY >= 170 && !transformForm.active) {
                        if (Inventory.triggered[12] == -1) {

                            // Only the actors[0] path syncs units before trigger 12.
                            Player.resetFollowers();
                            Inventory.trigger(12);
                        }
                    }
                    if (transformForm.posX < 236 && transformForm.posY > 170 && transformForm.active) {
                        if (Inventory.triggered[12] == -1) {

                            Inventory.trigger(12);
                        }
                    }
                }


                if (Camera.getSceneId() == 19) {

                    if (memberCount == 4) {

                        if (Inventory.triggered[14] == -1) {

                            Inventory.trigger(14);
                        }

                    }

                }
                if (Camera.getSceneId() == 25) {
                    if (Inventory.triggered[15] == -1) {
                        Inventory.trigger(15);
                    }

                }
                if (Camera.getSceneId() == 30) {

                    if (Inventory.triggered[16] == -1) {
                        Inventory.trigger(16);
                    }

                }

                if (Camera.getSceneId() == 31) {

                    if (Inventory.triggered[18] == -1) {

                        Inventory.trigger(18);
                    }
                }

                if (Camera.getSceneId() == 36) {

                    if (actors[0].posX >= 228 && actors[0].posY > 87 && actors[0].posY < 252 && !transformForm.active) {

                        if (Inventory.triggered[19] == -1) {

                            Inventory.trigger(19);
                        }

                    }

                    if (transformForm.posX >= 228 && transformForm.posY >= 87 && transformForm.posY < 252 && transformForm.active) {

                        if (Inventory.triggered[19] == -1) {

                            Inventory.trigger(19);
                        }

                    }
                }

                if (Camera.getSceneId() == 37) {

                    if (Inventory.triggered[21] == -1) {

                        Inventory.trigger(21);
                    }
                }

                if (Camera.getSceneId() == 41) {

                    if (Inventory.triggered[22] == -1) {

                        Inventory.trigger(22);
                    }
                }

                if (Camera.getSceneId() == 43) {

                    if (Inventory.triggered[24] == -1) {

                        Inventory.trigger(24);
                    }
                }
                if (Camera.getSceneId() == 48) {

                    if (transformForm.posX < 240 && transformForm.active
                            || actors[0].posX < 240 && !transformForm.active) {

                        if (Inventory.triggered[25] == -1) {

                            Inventory.trigger(25);
                        }
                    }
                }
                if (Camera.getSceneId() == 49) {

                    if (Inventory.triggered[27] == -1) {

                        Inventory.trigger(27);
                    }
                }
                if (Camera.getSceneId() == 56) {

                    if (Inventory.triggered[28] == -1) {

                        Inventory.trigger(28);
                    }
                }

            }

        } catch (Exception ex) {
            System.out.println(" game word update er : " + ex);
        }


    }

    /**
     * 判断以 (x, y) 为底边中点的矩形是否与 player 的碰撞框相交
     * @param x 底边中点横坐标
     * @param y 底边纵坐标
     * @param width 矩形宽度
     * @param height 矩形高度
     * @param flag 未使用
     * @return 相交时为 true
     */
    static boolean hitTest(int x, int y, int width, int height, boolean flag) {
        // Both boxes are anchored at the middle of their bottom edge. The player's box is shifted
        // by velX/velY, and touching edges count as a hit. For example, x 100 and width 20
        // span 90 to 110.
        int curLeftX = transformForm.posX - (transformForm.width >> 1);
        int curTopY = transformForm.posY - transformForm.height;
        int curWidth = transformForm.width;
        int curHeight = transformForm.height;
        int left = x - (width >> 1);
        if ((curLeftX + transformForm.velX) <= (left + width) && ((curLeftX + curWidth) + transformForm.velX) >= left
                && (curTopY + transformForm.velY) <= y && (((curTopY + curHeight) + transformForm.velY) >= (y - height)))
            return true;
        return false;
    }

    /** player 激活时，把位置交还给 actors[0] 并停用 player */
    static void endTransform(){
        // The position is copied before the player is deactivated, so actors[0] resumes exactly
        // where the player stood.
        if(transformForm.active){
            actors[0].posX = transformForm.posX;
            actors[0].posY = transformForm.posY;
            transformForm.active = false;
            Player.resetFollowers();
        }
    }

    /**
     * 分发按键
     */
    private void handleMapKey(int keyCode, int heldKey) {
        // No key is handled while encounterPlaying is set, or unless phase is 0 and loadProgress is 0.
        if(encounterPlaying)
        	return;
        if (phase == 0 && loadProgress == 0) {
            switch (keyCode) {
                case 5:
                    // Key 5 acts only when the previous key was -6.
                    if (lastKey == -6) {
                        ResourceLoader.menuCursor = 0;
                        battleListIndex = 0;
                        animFrame = 0;
                        frameCounter = 1;
                        Weather.flashing = false;
                        if (GameData.getCurrentStage() < GameData.stages.length) {
                            for(int i=0;i<Player.items.length;i++){
                                if(GameData.stageGoals[GameData.getCurrentStage()][0]==1 && Player.items[i][0] == GameData.stageGoals[GameData.getCurrentStage()][1]){
                                    GameData.setProgress(Player.items[i][4]);
                                }
                            }
                        }
                        // Only the first memberCount - 1 heroes are set up again, each with ids
                        // from 31 and its own current stats; the rest are deactivated.
                        if (memberCount > 1) {
                            for (int i = 0; i < heroes.length; i++) {
                                if (i < (memberCount - 1)) {
                                    heroes[i].setup(i + 31, i, heroPositions[(i << 1)], heroPositions[(i << 1 ) + 1],heroes[i].level, heroes[i].exp
                                            , heroes[i].hp, heroes[i].maxHp, heroes[i].mp, heroes[i].maxMp, heroes[i].rage, heroes[i].attack, heroes[i].defense, heroes[i].speed,
                                            heroes[i].dodge, heroes[i].crit, heroes[i].hit);
                                } else {
                                    heroes[i].active = false;
                                }
                            }
                            GameMenu.setSelectedIndex(0);
                        } else {
                            GameMenu.setSelectedIndex(3);
                        }
                        changeMode(2);
                        return;
                    }
                    break;
                case 7:
                    // Scene ids from 55 up block this key.
                    if (Camera.getSceneId() >= 55) {
                        return;
                    }
                    // This costs 60 of heroes[1].mp and needs at least three heroes.
                    if (memberCount >= 3) {
                        if (heroes[1].mp >= 60) {
                            heroes[1].spendMp(60);
                            for (int i = 0; i < CapitalArt.capitalIds.length; i++) {
                                // The selected id snaps down to a capital id it exceeds by 1 to 5.
                                // For example, with capital 12, id 15 becomes 12 while id 12 or 18
                                // stays.
                                if (Camera.getSceneId() - CapitalArt.capitalIds[i] < 6 && Camera.getSceneId() > CapitalArt.capitalIds[i]) {
                                    Camera.setSceneId(CapitalArt.capitalIds[i]);
                                }
                            }
                            setScreenState(4);
                            // The actor is placed at a fixed spot, and the player form is
                            // cancelled.
                            endTransform();
                            actors[0].posX = 284;
                            actors[0].posY = 240;
                            Player.resetFollowers();
                            return;
                        }
                        message = "魔法不足";
                        changeMode(19);
                        return;
                    }
                    break;
                case 9:
                    // The partyRoles rotate left by one: [a, b, c] becomes [b, c, a]. partyRoles must
                    // be non-empty and at least as long as actors.
                    int first = partyRoles[0];
                    for (int i = 0; i < partyRoles.length && i != (partyRoles.length - 1); i++) {
                        partyRoles[i] = partyRoles[i + 1];
                    }
                    partyRoles[partyRoles.length - 1] = first;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].group = partyRoles[i];
                    }
                    break;
                case 11:
                    // This needs exactly four heroes and no flash in progress. It costs 100 of
                    // heroes[2].mp and sets every hero's rage to 100.
                    if (memberCount == 4 && !Weather.flashing) {
                        if (heroes[2].mp >= 100) {
                            heroes[2].spendMp(100);
                            Weather.startFlash();
                            for(int i=0;i<heroes.length;i++){
                                heroes[i].rage = 100;
                            }
                            break;
                        }
                        message = "魔法不足";
                        changeMode(19);
                        return;
                    }
                    break;
                case 12:
                    // Without an active player, this spends 50 of heroes[0].mp to switch into
                    // a random form from forms. With an active player, it switches back only when the
                    // current tile is passable.
                    if (!bonusEffect.active && memberCount >= 2) {
                        if (!transformForm.active) {
                            if (heroes[0].mp >= 50) {
                                for (int i = 0; i < mapObjects.length; i++)
                                {
                                    mapObjects[i].triggered = false;
                                }
                                
                                int[] forms = {
                                		4,5,8,9,10,25,28,29,36,40
            					};
            					int form = forms[ResourceLoader.randomRange(0,forms.length)];
                                transformForm.active = true;
                                transformForm.group = form;
                                heroes[0].spendMp(50);
                                ResourceLoader.loadActorImage(form);
                                transformForm.posX = actors[0].posX;
                                transformForm.posY = actors[0].posY;
                                transformForm.frameIndex = 0;
                                // actors[0] is parked off-screen at (-10, -10) while the player
                                // stands in for it.
                                actors[0].posX = -10;
                                actors[0].posY = -10;
                                transformForm.status = 1;
                                transformForm.width = 10;
                                transformForm.height = 10;
                                if (talkTarget != null) {
                                    talkTarget.setPaused(false);
                                }
                                EffectSprite.restartAt(bonusEffect, 16, transformForm.posX, (transformForm.posY - 10));
                                return;
                            }
                            message = "魔法不足";
                            changeMode(19);
                            return;
                        }
                        if (ResourceLoader.isPassable(transformForm.getBounds(true))) {
                            endTransform();
                            EffectSprite.restartAt(bonusEffect, 16, transformForm.posX, (transformForm.posY - 10));
                            return;
                        }
                    }
                    break;
                default:
                    if (transformForm.active) {
                        // On screen 6 the direction keys move the player the opposite way, with no
                        // move() call and no frame change.
                        int step = 8;
                        switch (heldKey) {
                            case 2: // down
                                transformForm.checkRouteAreas();
                                if (currentScreen != 6) {
                                    transformForm.move(0, step, 1);
                                    transformForm.frameOffset = 1;
                                } else {
                                    transformForm.posY -= step;
                                }
                                break;
                            case 1: // up
                                transformForm.checkRouteAreas();
                                if (currentScreen != 0x6) {
                                    transformForm.move(0, -step, 0);
                                    transformForm.frameOffset = 0;
                                } else {
                                    transformForm.posY += step;
                                }
                                break;
                            case 3: // left
                                transformForm.checkRouteAreas();
                                if (currentScreen != 0x6) {
                                    transformForm.move(-step, 0, 2);
                                    transformForm.frameOffset = 2;
                                } else {
                                    transformForm.posX += step;
                                }
                                break;
                            case 4: // right
                                transformForm.checkRouteAreas();
                                if (currentScreen != 0x6) {
                                    transformForm.move(step, 0, 3);
                                    transformForm.frameOffset = 3;
                                } else {
                                    transformForm.posX -= step;
                                }
                                break;
                            case 5:
                                talkTo(talkTarget);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    actors[0].handleCommand(heldKey);
                    break;
            }
        }
    }

    /**
     * 为 drawQueue 中记录的对象标记脏区域
     */
    static void markDirtyAreas() {
        for (int i = 0; i < drawCount; i++) {
            // Each row of drawQueue holds a type (1 for an actor, 2 for units[0], 3 for
            // units[1]) and an index. The actor area spans 48 by 48 px and an NPC area 16 by 16
            // px, above the foot point.
            switch (drawQueue[i][0]) {
                case 1: // player
                    Camera.markDirtyTiles(actors[drawQueue[i][1]].posX -8 -16,
                            actors[drawQueue[i][1]].posY - 48, actors[drawQueue[i][1]].posX + 8 + 16,
                            actors[drawQueue[i][1]].posY);
                    break;
                case 2: // npc, type 0
                    Camera.markDirtyTiles(units[0][drawQueue[i][1]].posX - 8,
                            units[0][drawQueue[i][1]].posY - 16, units[0][drawQueue[i][1]].posX + 8,
                            units[0][drawQueue[i][1]].posY);
                    break;
                case 3: // npc, type 1
                    Camera.markDirtyTiles(units[1][drawQueue[i][1]].posX - 8,
                            units[1][drawQueue[i][1]].posY - 16, units[1][drawQueue[i][1]].posX + 8,
                            units[1][drawQueue[i][1]].posY);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 绘制阴影文字
     */
    static void drawShadowText(Graphics g, String str, int x, int y, int color, int anchor) {
        // The shadow is drawn first so the coloured text covers it.
        g.setFont(font);
        g.setColor(0x0);
        g.drawString(str, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(str, x, y, anchor);
    }

    /**
     * outlineColor, fillColor and anchor are ignored. A 1 px outline in four directions is drawn first, then the
     * fixed fill colour on top.
     */
    private static void drawOutlinedText(Graphics g, String str, int x, int y, int outlineColor, int fillColor, int anchor) {
        g.setColor(0x531d1c);
        g.drawString(str, x + 1, y, Graphics.TOP | Graphics.HCENTER);
        g.drawString(str, x - 1, y, Graphics.TOP | Graphics.HCENTER);
        g.drawString(str, x, y - 1, Graphics.TOP | Graphics.HCENTER);
        g.drawString(str, x, y + 1, Graphics.TOP | Graphics.HCENTER);
        g.setColor(16773377);
        g.drawString(str, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * 绘制带阴影的多行文本，遇到 '&' 或每行满 maxWidth 个字符时换行
     */
    static void drawWrappedText(Graphics g, String str, int x, int y, int maxWidth, int anchor) {
        int textLength = str.length();
        String[] texts = new String[50];
        int lineWidth = 0;
        int lineCount = 0;
        for (int i = 0; i < textLength; i++) {
            if (str.charAt(i) == '&' || lineWidth == maxWidth) {
                lineWidth = 0;
                lineCount++;
            }
            if (str.charAt(i) != '&') {
                if (texts[lineCount] == null) {
                    texts[lineCount] = str.substring(i, i + 1);
                } else {
                    texts[lineCount] = new StringBuffer().append(texts[lineCount]).append(str.charAt(i)).toString();
                }
                lineWidth++;
            }
        }
        // The last partial line is counted here, since only a break increments lineCount.
        if (lineWidth > 0 && lineWidth <= maxWidth) {
            lineCount++;
        }
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < lineCount; i++) {
            g.setColor(0x0);
            g.drawString(texts[i], (x + 1), (y + i * 18 + 1), anchor);
            g.setColor(0xf8f098);
            g.drawString(texts[i], (x), (y + i * 18), anchor);
        }
    }

    /** 在固定位置绘制多行文本，遇到 '&' 或每行满 8 个字符时换行 */
    static void drawMessageLines(Graphics g, String str, int x, int y, int maxWidth, int color, int anchor) {
        int length = str.length();
        String[] texts = new String[50];
        int lineWidth = 0;
        int lineCount = 0;
        for (int i = 0; i < length; i++) {
            if (str.charAt(i) == '&' || lineWidth == 8) {
                lineWidth = 0;
                lineCount++;
            }
            if (str.charAt(i) != '&') {
                if (texts[lineCount] == null) {
                    texts[lineCount] = str.substring(i, i + 1);
                } else {
                    texts[lineCount] = new StringBuffer().append(texts[lineCount]).append(str.charAt(i)).toString();
                }
                lineWidth++;
            }
        }
        if (lineWidth > 0 && lineWidth <= 8) {
            lineCount++;
        }
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < lineCount; i++) {
            g.setColor(0x71af);
            g.drawString(texts[i], 16, 56 + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 加载当前场景的资源
     * 包括：敌人，地图等
     */
    static void loadSceneResources() {
        try {
            // Old images are dropped before the new scene loads them, to keep both sets from being
            // in memory at once. This step expects heroes to hold at least three entries.
            for (int i = 0; i < ResourceLoader.skillImages.length; i++) {
                ResourceLoader.skillImages[i] = null;
            }
            for (int i = 0; i < 3; i++) {
                ResourceLoader.actorImages[heroes[i].group] = null;
            }

            for (int i = 0; i < ResourceLoader.logoImages.length; i++) {
                ResourceLoader.logoImages[i] = null;
            }
            for (int i = 0; i < memberCount; i++) {
                ResourceLoader.loadActorImage(i);
            }
            assets.loadSkipData();
            // The scene id picks the map file and its column (mapId, mapCol) from the scene grid.
            Camera.findSceneMap();
            Camera.releaseImages();
            if (CapitalArt.isCapitalId(Camera.getSceneId())) {
                CapitalArt.loadCapital();
            } else {
                Camera.loadMap();
            }
            assets.loadDoorData();
            assets.loadActorFrames();
            assets.loadTrapData();
            ResourceLoader.loadTrackArrays(0);
            ResourceLoader.loadTrackArrays(2);
            Npc.loadNpcData();
            assets.loadShopData();
            assets.loadEffectData();
            int doorCount = 0;
            int firstDoor = -1;
            // Trap records are trapRecordLength shorts each, so this is the number of trap records.
            int trapCount = ResourceLoader.trapData.length / ResourceLoader.trapRecordLength ;
            // Door records are doorRecordLength shorts each, with field 9 holding the scene id. Only
            // the first matching door index is kept, so doors for one scene are read as a
            // contiguous run from firstDoor.
            for (int i = 0; i < (ResourceLoader.doorData.length / ResourceLoader.doorRecordLength ); i++) {
                if (Camera.getSceneId() == ResourceLoader.doorData[9 + i * ResourceLoader.doorRecordLength]) {
                    doorCount++;
                    if (firstDoor == -1) {
                        firstDoor = i;
                    }
                }
            }
            // Traps fill the front of mapObjects and doors take the remaining inactive slots.
            mapObjects = new Collision[trapCount + doorCount]; // trap + door
            for (int i = 0; i < mapObjects.length; i++) {
                mapObjects[i] = new Collision();
            }
            if (mapObjects != null) {
                int count = trapCount; // trap count
                short[] trapRecord = new short[ResourceLoader.trapRecordLength ];
                if (CapitalArt.isCapitalId(Camera.getSceneId())) {
                    CapitalArt.loadTrapImages();
                    recordIndex = 0;
                    for (int i = 0; i < count; i++) {
                        for (int j = 0; j < ResourceLoader.trapRecordLength ; j++) {
                            if (!mapObjects[i].active) {
                                trapRecord[j] = ResourceLoader.trapData[recordIndex * ResourceLoader.trapRecordLength  + j];
                            }
                        }
                        mapObjects[i] = new Collision(trapRecord);
                        recordIndex++;
                    }
                } else {
                    recordIndex = 0;
                    for (int i = 0; i < count; i++) {
                        for (int j = 0; j < ResourceLoader.trapRecordLength ; j++) {
                            if (!mapObjects[i].active) {
                                trapRecord[j] = ResourceLoader.trapData[recordIndex * ResourceLoader.trapRecordLength  + j];
                            }
                        }
                        mapObjects[i] = new Collision(trapRecord);
                        ResourceLoader.loadTrapImage(trapRecord[1]);
                        recordIndex++;
                    }
                }
                count = doorCount; // door count
                int offset = firstDoor;
                short[] doorRecord = new short[ResourceLoader.doorRecordLength];
                int j = 0;
                for (int i = 0; i < count; i++) {
                    for (j = 0; j < ResourceLoader.doorRecordLength; j++) {
                        doorRecord[j] = ResourceLoader.doorData[offset * ResourceLoader.doorRecordLength + j];
                    }
                    // Each door goes into the first slot still inactive after the traps were
                    // built.
                    for (j = 0; j < mapObjects.length; j++) {
                        if (!mapObjects[j].active) {
                            mapObjects[j].setupDoor(doorRecord,j);
                            break;
                        }
                    }
                    ResourceLoader.loadTrapImage(0x10);
                    offset++;
                }
                System.gc();
            }
            // NPC failures are caught here so the rest of the scene (tracks, flags, fade state)
            // still loads.
            try {
                if (currentScreen == 1) {
                    ResourceLoader.placeSavedNpcs = false;
                }
                recordIndex =0;
                int slot = 0;
                // NPC records are Npc.recordLength shorts each, field 0 being the NPC number. The
                // record copied into npcRecord is picked by recordIndex, not id, so both must advance
                // together.
                for (int id = 0; id < (Npc.npcData.length/ Npc.recordLength); id++)
                {
                    int npcType = 0;
                    short[] npcRecord = new short[ Npc.recordLength];
                    // 编号大于 50 的 NPC 放入 units[1]
                    if( Npc.npcData[0+id* Npc.recordLength] > 50)
                    {
                        npcType = 1;
                        // A units[1] NPC with fewer than two heroes ends the whole loop, so every
                        // later record is dropped too.
                        if(memberCount < 2){
                            break;
                        }
                    }
                    slot = findFreeSlot(npcType);
                    if( slot < 0) {
                        recordIndex++;
                        continue;
                    }
                    // 编号 41 ~ 50 的 NPC 在 hiddenNpcFlags 对应项非 0 时跳过
                    if(Npc.npcData[0+id* Npc.recordLength] > 40 && Npc.npcData[0+id* Npc.recordLength] <= 50){
                        // hiddenNpcFlags is indexed by NPC number minus 41, so numbers 41 to 50 map to
                        // entries 0 to 9.
                        if(Npc.npcData[0+id* Npc.recordLength] > 40 && Npc.npcData[0+id* Npc.recordLength] <= 50 && hiddenNpcFlags[Npc.npcData[0+id* Npc.recordLength]-41]!=0){
                            recordIndex++;
                            continue;
                        }
                    }
                    for(int i = 0; i< Npc.recordLength; i++)
                    {
                        npcRecord[i] = Npc.npcData[recordIndex * Npc.recordLength + i];
                    }
                    // On screen 0 with placeSavedNpcs set, fields 2 to 4 and the path index come from
                    // savedPlaces, four entries per NPC. The table is cleared after the last
                    // record, so it is used only once.
                    if (ResourceLoader.placeSavedNpcs && currentScreen == 0) {
                        if (npcType == 0) {
                            npcRecord[2] = (short) Npc.savedPlaces[(slot << 2)];
                            npcRecord[3] = (short) Npc.savedPlaces[(slot << 2) + 1];
                            npcRecord[4] = (short) Npc.savedPlaces[(slot << 2) +2];
                            units[0][slot].pathIndex = Npc.savedPlaces[(slot << 2) +3];
                            if (id == (Npc.npcData.length / Npc.recordLength - 1)) {
                                ResourceLoader.placeSavedNpcs = false;
                                Npc.savedPlaces = null;
                            }
                        }
                    }
                    units[npcType][slot].loadData(npcRecord, slot);
                    ResourceLoader.loadColorArrays(0x3);

                    // Actor 43 is recoloured per scene group. The colour index is (sceneId - 1)
                    // / 6 - 1; for example, scene 13 gives 1 and scene 7 gives 0.
                    if(npcRecord[1] == 43 && Camera.getSceneId()>6){
                        ResourceLoader.actorImages[npcRecord[1]] = ResourceLoader.recolorImage("/res/actor/p" + npcRecord[1] + ".png", ResourceLoader.npcFromColors[(Camera.getSceneId()-1)/6-1],
                                ResourceLoader.npcToColors[(Camera.getSceneId()-1)/6-1], false);
                    }else{
                        ResourceLoader.loadActorImage(npcRecord[1]);
                    }
                    recordIndex++;
                }
            } catch (Exception npcError) {
                System.out.println(new StringBuffer().append("create NPC error ,ex = ").append(npcError).toString());
            }
            assets.loadRoleData();
            ResourceLoader.loadTrackArrays(3);
            // These one-time flags are set and saved the first time scenes 5, 12, 24, 36 and 48
            // are entered. A value of -1 means not yet set.
            if(Session.flags[2] == -1 && Camera.getSceneId() == 5){
                Session.setFlag(2);
                Session.save();
            }
            if(Session.flags[4] == -1 && Camera.getSceneId() == 12){
                Session.setFlag(4);
                Session.save();
            }
            if(Session.flags[12] == -1 && Camera.getSceneId() == 24){
                Session.setFlag(12);
                Session.save();
            }
            if(Session.flags[19] == -1 && Camera.getSceneId() == 36){
                Session.setFlag(19);
                Session.save();
            }
            if(Session.flags[25] == -1 && Camera.getSceneId() == 48){
                Session.setFlag(25);
                Session.save();
            }
    	    ResourceLoader.loadStatusImages();
            // The fade starts over for every scene, timed from this moment.
            frameTicks = 0;
            bannerShownAt = System.currentTimeMillis();
            bannerFadingOut = false;
            bannerDone = false;
            bannerAlpha = 0;
            bannerImage = Image.createImage(112, 26);
            bannerGraphics = bannerImage.getGraphics();
    	    ResourceLoader.loadTransImages();
            System.gc();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append(" load scene res : ").append(e).toString());
        }
    }

    /**
     * Heroes with status 8 are counted whether active or not.
     */
    static int countDeadFighters() {
        int count = 0;
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].status == 8) {
                count++;
            }
        }
        return count;
    }

    /**
     * The arrays must already be allocated. Only actors[0] is created here.
     */
    private static void initObjects() {
        actors[0] = new Player();
        assets = new ResourceLoader();
        for (int j = 0; j < heroes.length; j++) {
            heroes[j] = new Character();
            heroes[j].active = false;
        }
        for (int j = 0; j < effectPool.length; j++) {
            effectPool[j] = new EffectSprite();
        }
        for (int j = 0; j < buttonPanels.length; j++) {
            buttonPanels[j] = new EffectSprite();
        }
        for (int j = 0; j < hitEffects.length; j++) {
            hitEffects[j] = new EffectSprite();
        }
        for (int j = 0; j < foes.length; j++) {
            foes[j] = new Block();
        }
        Player.resetTables();
        ResourceLoader.menuCursor = 0;
    }

    /**
     * 加载战斗相关的资源
     */
    static void loadFightResources() {
    	 for (int i = 0; i < slots.length; i++) {
             slots[i] = (byte) i;
         }
        Weather.flashing = false;
        countdownTicks = 0;
        coinCount = 0;
        ResourceLoader.menuCursor = 0;
        ResourceLoader.fightExperience = 0;
        ResourceLoader.fightGold = 0;
        foeTypes = new byte[foeCount];
        byte[] replacements = {14,18,20};
        try {
            for (int j = 0; j < heroes.length; j++) {
                // Same rule as the key-5 reset: only heroes below memberCount - 1 are set up, with
                // positions taken from x,y pairs in heroPositions.
                if (j < (memberCount - 1)) {
                    heroes[j].setup(j + 31, j, heroPositions[(j << 1)], heroPositions[(j << 1 ) + 1],heroes[j].level, heroes[j].exp
                            , heroes[j].hp, heroes[j].maxHp, heroes[j].mp, heroes[j].maxMp, heroes[j].rage, heroes[j].attack, heroes[j].defense, heroes[j].speed,
                            heroes[j].dodge, heroes[j].crit, heroes[j].hit);
                } else {
                    heroes[j].active = false;
                }
            }
            for (int k = 0; k < 4; k++) {
                ResourceLoader.targetSlots[k] = (byte) k;
            }
            // Levels 20 to 27 are a single fixed enemy in foes[0] rather than a random draw.
            if(levelNumber < 28 && levelNumber >= 20){
                foes[0].init(0, levelNumber,
                        ResourceLoader.enemyPositions[0], ResourceLoader.enemyPositions[1], false);
                ResourceLoader.loadEnemyImage(levelNumber);
            }else{
                for (int i = 0; i < foeCount; i++) {
                    // Each draw picks a random entry of this area's enemy table; the row is
                    // mapId - 1, so mapId must be at least 1.
                    byte index = ResourceLoader.areaEnemies[Camera.mapId - 1][ResourceLoader.randomRange(0,ResourceLoader.areaEnemies[Camera.mapId - 1].length)];
                    foeTypes[i] = index;
                    // Three-enemy fights where slot 1 or 2 drew 25 or 26 get reshaped. foeTypes is
                    // freshly zeroed, so at i == 1 the slot 2 test still reads 0.
                    if(foeCount == 3 && ((foeTypes[1] == 25 || foeTypes[1] == 26) || (foeTypes[2] == 25 || foeTypes[2] == 26))){
                        // A 25 in slot 1 becomes 14 or 18 depending on the parity of a draw from 1
                        // to 10; anything else becomes 20.
                        if(i==1){
                            byte replacement;
                            if(foeTypes[i] == 25) {
                                int roll = ResourceLoader.randomRange(1,11);
                                if(roll%2 == 0){
                                    replacement = replacements[0];
                                }
                                else{
                                    replacement = replacements[1];
                                }
                            }else{
                                replacement = replacements[2];
                            }
                            foeTypes[i] = replacement;
                        }
                        else if(i==2){
                            byte replacement;
                            if(foeTypes[i] == 25) {
                                replacement = foeTypes[1];
                            }else{
                                replacement = replacements[2];
                            }
                            foeTypes[i] = replacement;
                        }
                        index = foeTypes[i];
                    }
                    else if(foeCount ==3 && i==2){
                        if(foeTypes[0] != foeTypes[1]){
                            if(index == foeTypes[0] && index != foeTypes[1]){
                                index = foeTypes[1];
                            }
                        }
                        else{
                            if(index != foeTypes[1]){
                                index = foeTypes[1];
                            }
                        }
                    }
                    // enemyPositions holds one block per fight size starting at (foeCount - 1) *
                    // foeCount, with an x,y pair per slot. For example, foeCount 3, slot 2
                    // reads entries 10 and 11 (base 6); foeCount 2 starts at 2.
                    foes[i].init(i, index, ResourceLoader.enemyPositions[((foeCount-1) * foeCount) + (i << 1)], ResourceLoader.enemyPositions[((foeCount-1) * foeCount) + ((i << 1) + 1)], false);
                    ResourceLoader.loadEnemyImage(index);
                }
            }
            ResourceLoader.loadFightImages();
        }catch (Exception e) {
            System.out.println(new StringBuffer().append(" load fight res err : ").append(e).toString());
        }
    }

    /**
     * Returns -1 when every slot of that type is active.
     */
    static int findFreeSlot(int type) {
        for (int i = 0; i < units[type].length; i++) {
            if (!units[type][i].active) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The last element is never returned. Returns null when no earlier element is free.
     */
    static SpriteObject findFreeItem(SpriteObject[] objs) {
        for (int i = 0; i < (objs.length - 1); i++) {
            if (!objs[i].active) {
                return objs[i];
            }
        }
        return null;
    }

    /**
     * Each entry of effectPool may be linked to an entry of foes by its step count, and -1 means
     * no link. Whenever a link is dropped, the linked effect's hold time is reset to 0, whether
     * this entry is still active or not.
     */
    private static void updateEffects() {
        if (effectPool != null) {
            int i = 0;
            while (i < effectPool.length) {
                if (effectPool[i] != null) {
                    if (effectPool[i].active) {
                        effectPool[i].loopFrame();
                        // An active entry stops as soon as its linked effect is no longer active.
                        if ((effectPool[i].getStepCount() != -1)
                                && !foes[effectPool[i].getStepCount()].active) {
                            effectPool[i].active = false;
                            foes[effectPool[i].getStepCount()].shieldLeft = 0;
                            effectPool[i].setStepCount(-1);
                        }
                    } else if (effectPool[i].getStepCount() != -1) {
                        foes[effectPool[i].getStepCount()].shieldLeft = 0;
                        effectPool[i].setStepCount(-1);
                    }
                }
                i++;
            }
        }
    }

    /**
     * Only the first length - 3 entries are lanes. The entries from index 3 onward are treated as
     * item slots.
     */
    private static void tickTopLanes() {
        int i = 0;
        while (i < (buttonPanels.length - 3)) {
            if (buttonPanels[i].active) {
                buttonPanels[i].stepFrame();
            }
            i++;
        }
    }

    private static void tickBottomLanes() {
        int i = 0;
        while (i < hitEffects.length) {
            if (hitEffects[i].active) {
                hitEffects[i].stepFrame();
            }
            i++;
        }
    }

    private static void paintEffects(Graphics graphics) {
        int i = 0;
        while (i < effectPool.length) {
            if (effectPool[i].active) {
                effectPool[i].drawTimed(graphics);
            }
            i++;
        }
    }

    /**
     * Returns the index of the first inactive lane, or -1 when every lane is busy.
     */
    static int findFreeLane() {
        int i = 0;
        while (i < (buttonPanels.length - 3)) {
            if (!buttonPanels[i].active) {
                break;
            }
            i++;
        }
        if (i == (buttonPanels.length - 3)) {
            i = -1;
        }
        return i;
    }

    /**
     * hitEffects is indexed in step with the lanes, so it needs at least buttonPanels.length - 3
     * entries. The item slot three places after each lane is painted on every pass, whether that
     * lane is active or not.
     */
    private static void paintLanes(Graphics graphics) {
        int i = 0;
        while (i < (buttonPanels.length - 3)) {
            if (buttonPanels[i].active) {
                // Sets the clip back to the whole 240x320 screen before each active lane is drawn.
                graphics.setClip(0, 0, 240, 320);
                buttonPanels[i].drawTimed(graphics);
            }
            if (hitEffects[i].active) {
                hitEffects[i].drawTimed(graphics);
            }
            buttonPanels[i + 3].paintNumber(graphics);
            i++;
        }
    }

    // Item slots start after the three lane slots.
    static void spawnNumber(int posX, int posY, int amount, int digitRow) {
        int i;
        i = 3;
        int found = 0;
        while (i < buttonPanels.length) {
            if (!buttonPanels[i].active) {
                found = i;
                break;
            }
            i++;
        }
        // When every item slot is busy, the item is not spawned and nothing reports it.
        if (i == buttonPanels.length) {
            found = -1;
        }
        int freeSlot = found;

        if (freeSlot != -1) {
            buttonPanels[freeSlot].setup(posX, posY, amount, digitRow);
        }
    }

    /**
     * Returns true only when no entry at all is active, item slots included.
     */
    private static boolean noLanesActive() {
        int i = 0;
        boolean noneActive = true;
        while (i < buttonPanels.length) {
            if (buttonPanels[i].active) {
                noneActive = false;
                break;
            }
            i++;
        }
        if (i == buttonPanels.length) {
            noneActive = true;
        } else {
            noneActive = false;
        }
        return noneActive;
    }

    /**
     * Returns the first column in the row whose unit is active, does not have status 2, and
     * overlaps the given rect. Any checked unit that did not match is unpaused along the way. Units
     * after the match are left untouched.
     */
    static int findOverlappingSlot(int[] rect, int row) {
        int col = 0;
        while (col < units[row].length) {
            if (units[row][col].active && (units[row][col].status != 2)) {
                if (units[row][col].overlaps(rect)) {
                    return col;
                }
                units[row][col].setPaused(false);
            }
            col++;
        }
        return -1;
    }

    /**
     * Items that are enabled, or in group 14, 15 or 17, are tested against the player's next
     * position (velocity added). The others are tested against the current position.
     */
    static void refreshMapObjects() {
        int clearCount = 0;

        if (mapObjects == null) {
            return;
        }
        int i = 0;
        while (i < mapObjects.length) {
            if (mapObjects[i] != null) {
                if ((!mapObjects[i].enabled) && (mapObjects[i].group != 14)
                        && (mapObjects[i].group != 15) && (mapObjects[i].group != 17)) {
                    mapObjects[i].triggered = overlapsPlayer(
                            mapObjects[i].posX, mapObjects[i].posY,
                            mapObjects[i].width, mapObjects[i].height, false);
                } else {
                    mapObjects[i].triggered = overlapsPlayer(
                            mapObjects[i].posX, mapObjects[i].posY,
                            mapObjects[i].width, mapObjects[i].height, true);
                }

                // An overlapping group-16 item turns the player to face its direction and marks
                // the state dirty.
                if (mapObjects[i].triggered
                        && (mapObjects[i].group == 16)) {
                    actors[0].setFrameOffset(mapObjects[i].direction);
                    actors[0].nextFrameOffset = mapObjects[i].direction;
                    dirty = true;
                } else {
                    // Null slots are not counted here. So dirty is cleared only when every slot
                    // holds an item and none of them is an overlapping group-16 item.
                    clearCount++;
                    if (clearCount == mapObjects.length) {
                        dirty = false;
                    }
                }
            }
            i++;
        }
    }

    /**
     * Both boxes are anchored at bottom-centre: posX is the middle and posY is the bottom edge.
     * Edges that only touch still count as overlap. Example: a player at x 100 with width 20 spans
     * 90..110, and an item at x 120 with width 10 spans 115..125, so they do not overlap. With
     * velX 5 the player spans 95..115, and they do.
     */
    static boolean overlapsPlayer(int posX, int posY, int width, int height,
            boolean useVelocity) {
        int playerLeft = actors[0].posX - (actors[0].width >> 1);
        int playerTop = actors[0].posY - actors[0].height;
        // These hold the player's width and height, which are added to the left and top edges.
        int playerWidth = actors[0].width;
        int playerHeight = actors[0].height;
        int checkLeft = posX - (width >> 1);

        if (((playerLeft
                + (useVelocity ? actors[0].velX : 0)) <= (checkLeft
                        + width))
                && ((playerLeft + playerWidth
                        + (useVelocity ? actors[0].velX : 0)) >= checkLeft)
                && ((playerTop
                        + (useVelocity ? actors[0].velY : 0)) <= posY)
                && ((playerTop + playerHeight
                        + (useVelocity ? actors[0].velY : 0)) >= (posY - height))) {
            return true;
        }
        return false;
    }

    /**
     * talkTarget must not be null. The player's facing (0 to 3) chooses the side of the talkTarget that is
     * checked: 0 below, 1 above, 2 to the right, 3 to the left. With turnTarget set, the talkTarget is
     * turned toward the player.
     */
    public static boolean facesTalkTarget(boolean turnTarget) {
        int playerLeft = actors[0].posX - (actors[0].width >> 1);
        int targetLeft = talkTarget.posX - (talkTarget.width >> 1);
        switch (actors[0].frameOffset) {
            case 0: {
                if (((actors[0].posY > talkTarget.posY)
                        && (playerLeft <= (targetLeft + talkTarget.width)))
                        && ((playerLeft + actors[0].width) >= targetLeft)) {
                    if (turnTarget) {
                        talkTarget.nextFrameOffset = 1;
                        talkTarget.frameOffset = 1;
                    }
                    return true;
                }
                break;
            }
            case 1: {
                if (((actors[0].posY < (talkTarget.posY - talkTarget.height))
                        && (playerLeft <= (targetLeft + talkTarget.width)))
                        && ((playerLeft + actors[0].width) >= targetLeft)) {
                    if (turnTarget) {
                        talkTarget.nextFrameOffset = 0;
                        talkTarget.frameOffset = 0;
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (((playerLeft >= (targetLeft + talkTarget.width))
                        && (actors[0].posY >= (talkTarget.posY - talkTarget.height)))
                        && (((actors[0].posY - actors[0].height) <= talkTarget.posY))) {
                    if (turnTarget) {
                        talkTarget.nextFrameOffset = 3;
                        talkTarget.frameOffset = 3;
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (((playerLeft <= targetLeft)
                        && (actors[0].posY >= (talkTarget.posY - talkTarget.height)))
                        && (((actors[0].posY - actors[0].height) <= talkTarget.posY))) {
                    if (turnTarget) {
                        talkTarget.nextFrameOffset = 2;
                        talkTarget.frameOffset = 2;
                    }
                    return true;
                }
                break;
            }
        }
        // -1 clears the facing saved by talkTo, so advanceText will not restore it.
        talkTarget.setSavedFrameOffset(-1);
        return false;
    }

    public static void triggerEvent(int tableIndex, int textIndex) {
        dialogOpen = true;
        currentTextIndex = textIndex;
        pendingText = dialogTable[tableIndex][currentTextIndex];
        currentLine = nextLine();
        ResourceLoader.loadTransImages();
    }

    /**
     * Only key code 5 acts, and only while a script is running.
     */
    private static void advanceText(int keyCode) {
        if ((keyCode != 5) || !dialogOpen) {
            return;
        }

        // While the current page is still revealing, the key only finishes it. It jumps to the
        // page's last line, or to the last line overall, whichever comes first. Example: 7 lines
        // at 3 per page: on page 1 this gives lineIndex 5, and on page 2 it gives lineIndex 6.
        if (!pageShown) {
            if (dialogLineCount <= (linesPerPage * (pageIndex + 1))) {
                lineIndex = dialogLineCount - 1;
            } else {
                lineIndex = ((pageIndex + 1) * linesPerPage) - 1;
            }
            charCount = dialogLines[lineIndex].length();
            return;
        } else if ((dialogLineCount != -1)
                && (pageIndex < (dialogLineCount / linesPerPage))) {
            pageIndex++;
            pageShown = false;
        }

        // An empty pendingText means nextLine has handed out the last line, so the script ends
        // here.
        if (lineIndex == (dialogLineCount - 1)) {
            if (pendingText.equals("")) {
                if (currentScreen != 11) {
                    dialogOpen = false;
                    // For a tier-1 unit in the current slot, that unit is removed and progress
                    // advances, except when the pending state is 9.
                    if (units[0][GameData.getNpcSlot()].getTier() == 1) {
                        if (previousScreen != 9) {
                            units[0][GameData.getNpcSlot()].active = false;
                            GameData.advanceProgress();
                            changeMode(1);
                        }
                    } else {
                        changeMode(0);
                    }

                    if (talkTarget != null) {
                        if (talkTarget.npcType == 4) {
                            GameMenu.setMode(0);
                            GameMenu.refreshShopTab();
                            changeMode(3);
                        } else if (talkTarget.npcType == 5) {
                            GameMenu.setMode(1);
                            GameMenu.refreshShopTab();
                            changeMode(3);
                        } else if (talkTarget.npcType == 3) {
                            changeMode(7);
                        } else if (talkTarget.npcType == 7) {
                            changeMode(17);
                        } else if (talkTarget.npcType == 6) {
                            changeMode(18);
                        }
                    }
                    if ((currentTextIndex == 25)
                            || (currentTextIndex == 37)) {
                        phase = 3;
                        fadingToBlack = true;
                    } else if (currentTextIndex == 26) {
                        GameData.applyReward(8);
                        GameData.stageStates[8] = 2;
                        GameData.setStageDone(true);
                    } else if (currentTextIndex == 229) {
                        changeMode(9);
                    } else if (currentTextIndex == 252) {
                        countdownRunning = true;
                    }

                } else {
                    changeMode(10);
                }
            } else {
                currentLine = nextLine();
            }
            linesPerPage = 0;
            lineIndex = 0;
            pageIndex = 0;
            charCount = 0;
            pageShown = false;
            dialogLineCount = 0;
            dialogLines = null;
            // The facing saved when focus began is restored before talkTarget is cleared.
            if (talkTarget != null) {
                if (talkTarget.getSavedFrameOffset() != -1) {
                    talkTarget.frameOffset = (talkTarget.nextFrameOffset = talkTarget.getSavedFrameOffset());
                }
            }

            // Room for 20 wrapped lines per script line.
            dialogLines = new String[20];
            talkTarget = null;
            System.gc();
        }
    }

    // Takes the next line off the pending text; the first two characters of a line are a prefix.
    private static String nextLine() {
        String line;
        int i = 0;

        while (i < pendingText.length()) {

            if ((pendingText.charAt(1) >= 'a')
                    && (pendingText.charAt(1) <= 'z')) {
                speakerIndex = pendingText.charAt(1) - 'a';
            } else if ((pendingText.charAt(1) >= 'A')
                    && (pendingText.charAt(1) <= 'H')) {
                speakerIndex = pendingText.charAt(1) - 'A' + 26;
            }

            if (pendingText.charAt(i) == '\n') {
                // A line that ends at a newline loses its two-character prefix. The final line,
                // which has no newline, loses it too and leaves pendingText empty.
                line = pendingText.substring(2, i);
                pendingText = pendingText.substring(i + 1);
                return line;
            } else if (i == (pendingText.length() - 1)) {
                line = pendingText.substring(2);
                pendingText = "";
                return line;
            }
            i++;
        }

        // Reached only when pendingText is empty, so "" is returned.
        line = pendingText;
        return line;
    }

    // Bracket characters switch the drawing color and are not drawn themselves.
    private static void drawColoredText(Graphics graphics, String src,
            int drawX, int drawY, int color) {
        graphics.setColor(color);

        int i = 0;
        while (i < src.length()) {
            if (src.charAt(i) == '<') {
                if (color == 0) {
                    graphics.setColor(color);
                } else {
                    graphics.setColor(0xff0000);
                }
            } else if (src.charAt(i) == '{') {
                if (color == 0) {
                    graphics.setColor(color);
                } else {
                    graphics.setColor(0xff00ff);
                }
            } else if (src.charAt(i) == '[') {
                if (color == 0) {
                    graphics.setColor(color);
                } else {
                    graphics.setColor(0x18E8F8);
                }
            } else {
                char ch;
                if ((ch = src.charAt(i)) == '(') {
                    if (color == 0) {
                        graphics.setColor(color);
                    } else {
                        graphics.setColor(0x0CFF00);
                    }
                } else if (src.charAt(i) == ']') {
                    graphics.setColor(color);
                } else if (src.charAt(i) == ')') {
                    graphics.setColor(color);
                } else if (src.charAt(i) == '>') {
                    graphics.setColor(color);
                } else if (src.charAt(i) == '}') {
                    graphics.setColor(color);
                } else {
                    graphics.drawChar(ch, drawX, drawY,
                            Graphics.TOP | Graphics.LEFT);
                    drawX += font.charWidth(ch);
                }
            }
            i++;
        }
    }

    /**
     * Skips the same eight bracket characters that drawColoredText leaves out, so measured widths
     * match what is drawn.
     */
    private static int measureText(String text) {
        int i = 0;
        int width = 0;
        char[] chars = text.toCharArray();
        while (i < chars.length) {
            if ((chars[i] != '{')
                    && (chars[i] != '}')
                    && (chars[i] != '<')
                    && (chars[i] != '>')
                    && (chars[i] != '[')
                    && (chars[i] != ']')
                    && (chars[i] != '(')
                    && (chars[i] != ')')) {
                width += font.charWidth(chars[i]);
            }
            i++;
        }
        return width;
    }

    public static void talkTo(Npc npc) {
        if (npc != null) {
            // Saves the npc's facing so advanceText can restore it after the dialog.
            npc.setSavedFrameOffset(npc.frameOffset);
            if ((npc.getTier() != 2) && (npc.npcType < 40)) {
                // npcType must be at least 1. When no stage matches below (all are finished),
                // the choice is the last stage.
                int chosenStage = GameData.stages.length - 1;
                short[] dialogRows = ResourceLoader.dialogIndex[npc.npcType - 1];
                for (int s = 0; s < GameData.stages.length; s++) {
                    // The choice is stage 0 while the first stage is unstarted, otherwise the
                    // first stage in state 1. Failing that, it is the stage right after a finished
                    // one, unless that one is the last.
                    if (GameData.stageStates[0] == 0) {
                        chosenStage = 0;
                        break;
                    } else if (GameData.stageStates[s] == 1) {
                        chosenStage = s;
                        break;
                    } else if ((s != (GameData.stages.length - 1))
                            && (GameData.stageStates[s] == 2)
                            && (GameData.stageStates[s + 1] == 0)) {
                        chosenStage = s + 1;
                        break;
                    }
                }
                npc.dialogId = dialogRows[chosenStage];
            }

            // The test is made against talkTarget, not against npc.
            if (facesTalkTarget(true)) {
                GameData.updateTasks(npc.npcType);
            }
        }
    }

    // Pixels of the key color become fully transparent; all others get the current fade alpha.
    private static int[] applyColorKey() {
        int[] pixels = new int[bannerImage.getWidth() * bannerImage.getHeight()];
        bannerImage.getRGB(pixels, 0, bannerImage.getWidth(), 0, 0,
                bannerImage.getWidth(), bannerImage.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // Example: with bannerAlpha 128, pixel 0x00FF8800 becomes 0x80FF8800. A pixel of the key
            // color ends with alpha 0.
            if ((pixels[i] & 0xffffff) == colorKey) {
                pixels[i] = pixels[i] & 0xffffff;
            } else {
                pixels[i] = (bannerAlpha << 24) | (pixels[i] & 0xffffff);
            }
        }
        return pixels;
    }

    private static void paintAreaBanner(Graphics graphics) {
        String text = "";

        if ((currentScreen == 0) || (currentScreen == 1)) {
            // Ids below 55 that are capitals use their own name. Any other id below 55 is shown as
            // a region name plus an index. Example: id 14 gives textTable[4][2] + "—1".
            if (Camera.getSceneId() < 55) {
                for (int i = 0; i < CapitalArt.capitalIds.length; i++) {
                    if (Camera.getSceneId() == CapitalArt.capitalIds[i]) {
                        text = textTable[4][i];
                        break;
                    } else {
                        text = textTable[4][((Camera.getSceneId() - 1) / 6)]
                                + "\u2014"
                                + ((Camera.getSceneId() - 1) % 6);
                    }
                }
            } else if (Camera.getSceneId() == 55) {
                text = textTable[4][9];
            } else {
                text = textTable[4][10];
            }

            graphics.setClip(0, 0, 240, 320);
            if (!bannerDone) {
                // Fade in, hold for three seconds, then fade out.
                if (!bannerFadingOut) {
                    // At 5 per frame, a fade takes 51 frames to go from 0 to 255.
                    bannerAlpha += 5;
                    if (bannerAlpha >= 255) {
                        bannerAlpha = 255;
                        if ((System.currentTimeMillis()
                                - bannerShownAt) > 3000L) {
                            bannerFadingOut = !bannerFadingOut;
                        }
                    }
                } else {
                    bannerAlpha -= 5;
                    if (bannerAlpha <= 0) {
                        bannerAlpha = 0;
                        bannerFadingOut = !bannerFadingOut;
                        bannerDone = true;
                    }
                }
                // The back buffer is first filled with the key color, so the parts the banner does
                // not cover come out transparent after applyColorKey.
                bannerGraphics.setColor(colorKey);
                bannerGraphics.fillRect(0, 0,
                        ResourceLoader.transImages[0].getWidth(),
                        ResourceLoader.transImages[0].getHeight());
                bannerGraphics.drawImage(ResourceLoader.transImages[0], 0, 0,
                        Graphics.TOP | Graphics.LEFT);
                drawShadowText(bannerGraphics, text,
                        ResourceLoader.transImages[0].getWidth() >> 1, 4,
                        0xffffff, Graphics.TOP | Graphics.HCENTER);

                // The image is rebuilt on every frame so that it carries the new alpha.
                bannerImage = Image.createRGBImage(applyColorKey(),
                        bannerImage.getWidth(), bannerImage.getHeight(), true);

                graphics.drawImage(bannerImage, 120, 10,
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                graphics.drawImage(ResourceLoader.goldImage, 169, 10,
                        Graphics.TOP | Graphics.LEFT);
                // A black copy one pixel lower and to the right gives the yellow number a shadow.
                graphics.setColor(0x000000);
                graphics.drawString("" + Player.gold, 185, 7,
                        Graphics.TOP | Graphics.LEFT);

                graphics.setColor(0xfff000);
                graphics.drawString("" + Player.gold, 184, 6,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * verticalStep and verticalFrames drive the vertical shake. horizontalStep and horizontalFrames drive
     * the horizontal shake.
     */
    static void setShake(int horizontalStep, int verticalStep,
            int horizontalFrames, int verticalFrames) {
        shakeStepX = horizontalStep;
        shakeStepY = verticalStep;
        shakeFramesX = horizontalFrames;
        shakeFramesY = verticalFrames;
    }

    // Shifts the camera back and forth while shake frames remain.
    static void stepShake() {
        // The offset changes sign every frame, so an even frame count brings the camera back to
        // where it started. Example: verticalStep 3 over 4 frames moves viewY by +3, -3, +3, -3, for
        // a net change of 0.
        if (shakeFramesY > 0) {
            Camera.viewY += shakeStepY;
            shakeStepY = -shakeStepY;
            shakeFramesY--;
        }
        if (shakeFramesX > 0) {
            Camera.viewX += shakeStepX;
            shakeStepX = -shakeStepX;
            shakeFramesX--;
        }
    }
}
