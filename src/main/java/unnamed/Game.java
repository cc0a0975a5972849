package unnamed;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that also runs its own thread. Screen state lives in static fields, so every
 * Game instance shares one state machine.
 */
public final class Game extends FullCanvas implements Runnable {
	//~ Static fields/initializers ---------------------------------------------

	static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	static {
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		font.getHeight();
		int[] shadeColors = { 0, 5066061, 10066329, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 10066329, 5066061, 0 };
	}

	static int state;
	static int subState;
	private static int defaultState;
	private static int loadFailed;
	static int currentScreen;
	static int mode;
	static int cursorX2;
	static int cursorY2;
	static int battleResult;
	static int cursorX3;
	static int cursorRow;
	private static String statusText = "魔女晶书的降临使得三界瞬间一片混乱，唐僧在观音的指点下前往西天用真爱感化晶书，西天娶晶的故事由此上演。颠覆式的剧情设置，轻松休闲的游戏模式，令人喷饭的爆笑对白，唯美浪漫的故事结局，相信本作将带给您完美的游戏体验。@操作说明：@左软键：确定/弹出菜单；右软键：返回/关闭菜单；方向键和数字2468键：控制方向移动；数字5键/中心键：确定，与人物对话，开宝箱。数字3键：切换队伍领队；*键：七十二变；数字0键：回城术；#键：雷神之怒";
	private static int cursorX = 5;
	private static int cursorY;
	private static int backupX;
	private static int backupY = 200;

	private static String[] labels;
	private String[] contactInfo = new String[] { "西游伏魔录之唐僧娶妻", "示例网络", "科技公司", "客服电话:00000000", "客服邮箱：", "service@mail.example" };

	static String message = "提示信息";

	private SplashScreen config = new SplashScreen();

	private int lastKey;
	private Thread gameThread = new Thread(this);
	static int[] keyBuffer = new int[4];
	static int frameCounter;
	static Player[] actors = new Player[1];
	static ResourceLoader assets;
	static Character[] enemies = new Character[3];
	static Player player = new Player();
	static Npc[][] units = new Npc[2][15];
	static Npc boss;
	static Block[] effects = new Block[3];
	static EffectSprite[] effects2 = new EffectSprite[6];
	static EffectSprite boss2 = new EffectSprite();
	static EffectSprite bonusEffect = new EffectSprite();
	static EffectSprite[] buttonPanels = new EffectSprite[6];
	static EffectSprite[] actors2 = new EffectSprite[3];
	static Collision[] effects3;
	private static int[][] attackRects = new int[50][3];
	private static int attackCount;
	static boolean battleRunning;
	static int gameMode;
	static int levelNumber;
	static int activeUnitIndex;
	static int frameCounter2;
	static boolean soundEnabled;
	static byte[] indexTable = new byte[3];
	private static int animTick;
	private static int dialogWidth;
	private static int keyPressCount;
	private static int dialogHeight = 1;
	private static long frameStartMillis;
	private static long frameEndMillis;
	private static int dialogPadX;
	private static int[] randomOptions = new int[] { 2, 4, 6, 8, 10 };
	static int animFrame = 0;
	private static int alarmTicks;
	static byte phase;
	static boolean firstPick;
	static int[] itemIds = new int[] { 0x1e, 0x32, 0x3c, 0x50, 100, 0x1e, 0x32, 60, 90, 120, 30, 50, 60, 100, 150 };
	private static int tickCount = 0;
	private static int energy;
	private static int[] cardIds = new int[20];
	static int blinkCounter = 0;
	private static int blinkState = 0;
	static int coinCount;
	static int scoreCount;
	private static int stepCounter;
	static boolean dirty = false;
	static int screenHeight = 480;
	static boolean exitPending;
	private static int charClass;
	private static int[] fadeOverlay;
	private static int alphaLevel = 0;
	private static boolean fadingOut;
	static boolean debugMode;
	private static int frameTicks = 0;
	static int actionTimer;
	static int attackPower;
	static int coins;
	static int gold;
	private static int pendingState;
	private static int loadTarget;
	static int[] counters;
	static int cameraX = -5;
	static boolean bossActive;
	private static int[] blinkFrames = new int[6];
	private static int[] cursorRepeats = new int[6];
	private static short[][][] mapScript = new short[][][] { { { 1, 3, 24 }, { 2, 3, 2, 0, 105 }, { 3, 1, 30, 0 }, { 1, 1, 30 }, { 3, 1, 20, 1 }, { 1, 1, 10 }, { 3, 1, 5, 2 }, { 1, 1, 10 }, { 4, 2, -4, 0, 70 }, { 2, 2, -4, 0, 40 }, { 0, 2, 30 }, { 0, 2, 50 } }, { { 1, 3, 18 }, { 2, 3, 4, 0, 500 }, { 1, 3, 0x1f4 } }, { { 1, 3, 6 }, { 2, 3, 4, 0, 500 }, { 1, 3, 0x1f4 } }, { { 1, 3, 12 }, { 2, 3, 4, 0, 500 }, { 1, 3, 0x1f4 } }, { { 0, 1, 170 }, { 1, 3, 100 } }, { { 2, 3, 4, 0, 350 }, { 2, 2, -4, 0, 0x87 }, { 1, 2, 20 }, { 0, 2, 0x1f4 } } };
	private static String[] dialogTexts;
	static String[] creditLines;
	static int textScroll;
	private int selIndex;
	private int menuCursor;
	private static int cameraBaseX;
	private static int coinCost = 2000;
	private static int moneyCap;
	static int cursorRow2;
	private static boolean exitRequested;
	private int selectionIndex;
	private static boolean hudHidden;
	private static boolean hideUI;
	private static int alphaValue;
	static int battleRound;
	private static int sequenceStep;
	private static boolean autoExit;
	private static int flashTimer;
	private static int flashFrame;
	private static int recoveryAmount;
	private static int difficulty = 5;
	static int enemyCount;
	private static byte[] saveData;
	static int[] anchorCoords = new int[] { 205, 210, 200, 164, 210, 256 };
	static int[] rankScores = new int[10];
	static String[][] textTable = (String[][]) (null);
	public static String[][] dialogTable = (String[][]) (null);
	private static int currentTextIndex;
	private static String pendingText;
	private static String currentLine;
	private static int linesPerPage;
	private static int pageIndex;
	private static int lineIndex = 0;
	private static int charCount = 0;
	private static boolean cutsceneDone;
	private static int cooldown;
	private static String[] imagePaths = new String[20];
	private static boolean introPlayed;
	static int lastMenu = -1;
	private static int fadeAlpha;
	private static Image bufferImage;
	private static Graphics backBuffer;
	private static boolean fadeDone;
	private static boolean fadingIn;
	private static long fadeStartTime;
	private static int timerBase = 1193046;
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

	private static void drawTaskBanner(Graphics g) {
		if (bonusEffect.shown) {
			bonusEffect.advanceFrame2();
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
				dialogWidth = -1;
				// A load already in progress is not restarted, so a second request only retargets
				// loadTarget.
				if (!ResourceLoader.loading) {
					assets.startLoad(newState);
				}
				break;
			case 9:
			case 11:
				enterState(newState);
				return;
		}
		return;
	}

	public static void changeMode(int i) {
		// The screen being left is kept in pendingState before currentScreen is overwritten.
		pendingState = currentScreen;
		currentScreen = i;
		ResourceLoader.loadStage(i);
		bonusEffect.shown = false;
		Player.walking = false;
	}

	public static void setPendingScreen(int i) {
		mode = i;
		ResourceLoader.finishStage(i);
	}

	static void startScene(int i, int i1, int i2, int i3) {
		// Sets state to 4 directly, without enterState, so the camera setup and image release in
		// case 4 are not run here.
		Session.begin(i, i1, i2, i3);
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
				for (int i = 0;i < ResourceLoader.mainMenuImages.length;i++) {
					ResourceLoader.mainMenuImages[i] = null;
				}
				ResourceLoader.resetResources();
				ResourceLoader.loadMenuImages();
				// Phase 2 advances to 3 on returning to the menu. Other phases are kept.
				if (phase == 2) {
					phase = 3;
				}
				for (int i = 0;i < Session.slotIds.length;i++) {
					// -1 marks an empty slot. Case 4 tests slotIds[0] against it.
					Session.slotIds[i] = -1;
				}
				break;
			}
			case 4: {
				// This position is overwritten a few lines below; only the last assignment before
				// initView counts.
				if (player.onScreen) {
					Camera.viewX = player.posX - 120;
					Camera.viewY = player.posY - 160;
				}
				ResourceLoader.logoImages[0] = null;
				ResourceLoader.logoImages[1] = null;
				ResourceLoader.titleImage = null;
				ResourceLoader.unloadMenuImages();
				// Offsets 120 and 160 place the followed actor that far right of and below the
				// view origin. For example, posX 300 and posY 400 give a view of 180, 240.
				Camera.viewX = actors[0].posX - 120;
				Camera.viewY = actors[0].posY - 160;
				if (player.onScreen) {
					// The player's image is loaded lazily by group and only when its slot is still
					// null.
					if (ResourceLoader.actorImages[player.group] == null) {
						ResourceLoader.actorImages[player.group] = ResourceLoader.loadImage(0, "p" + player.group);
					}
					Camera.viewX = player.posX - 120;
					Camera.viewY = player.posY - 160;
				}
				// With slot 0 empty and selected id 1, a fixed view replaces the actor-based one.
				if (Session.slotIds[0] == -1 && Camera.getSelectedId() == 1) {
					Camera.viewX = 0x86;
					Camera.viewY = 0x76;
				}
				// Runs after every override above, so it sees the final viewX and viewY.
				Camera.initView();
				break;
			}
			case 5: {
				ResourceLoader.menuCursor = 0;
				break;
			}
			case 8: {
				for (int i = 0;i < ResourceLoader.mainMenuImages.length;i++) {
					// File names follow the slot index: anykey0, anykey1 and so on, one for each
					// array entry.
					ResourceLoader.mainMenuImages[i] = ResourceLoader.loadImage(3, "anykey" + i);
				}
				break;
			}
			case 9: {
				String sAnyKey = "\u5343\u767e\u5e74\u6765\uff0c\u4e09\u754c\u4e00\u76f4\u5904\u4e8e\u76f8\u5bf9\u7684\u548c\u5e73\u4e0e\u5b89\u5b81\u4e4b\u4e2d\u3002\u76f4\u5230\u6709\u4e00\u5929\uff0c\u9b54\u5973\u6676\u4e66\u4ece\u5929\u800c\u964d\uff0c\u5947\u5f02\u7684\u9b54\u6cd5\u4f7f\u4f5b\u7956\u5982\u6765\u4e5f\u88ab\u9b45\u60d1\uff0c\u4e00\u65f6\u95f4\u5929\u5730\u5927\u4e71\uff0c\u4e09\u754c\u98ce\u96e8\u98d8\u6447\uff0c\u6ca1\u6709\u4eba\u77e5\u9053\u8fd9\u4e00\u5207\u7684\u539f\u56e0\u3002\u5728\u8fd9\u5371\u96be\u65f6\u523b\uff0c\u89c2\u97f3\u6765\u5230\u51e1\u95f4\u5bfb\u627e\u4e00\u4e2a\u7279\u6b8a\u7684\u4eba\u2026\u2026";
				// Wrapped to 180 pixels in the small system font, with '@' as the forced line
				// break.
				creditLines = ResourceLoader.wrapText(sAnyKey, font, 180, '@');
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
				ResourceLoader.titleImage = null;
				break;
			}
			case 10: {
				ResourceLoader.resetActors();
				ResourceLoader.loadLogoImages();
				Cutscene.start();
				ResourceLoader.titleImage = ResourceLoader.loadImage(3, "phiz");
				ResourceLoader.magicIcons[3] = ResourceLoader.loadImage(12, "mg3");
				assets.loadFrameData();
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
					units[0][i].setAnimation(3);
					units[0][i].depth = 3;
					units[0][i].group = actorIds[i];
				}

				// Set after the loop so it overrides the shared starting x of -20.
				units[0][4].posX = 135;
				break;
			}
			case 11: {
				Camera.setSelectedId(0);
				String s1;
				// Only step 0 shows the long opening text. Every other step shows the short one.
				if (sequenceStep == 0) {
					s1 = "\u5f53\u524d\u6240\u672a\u6709\u7684\u5927\u707e\u96be\u6beb\u65e0\u9884\u5146\u7684\u964d\u4e34\u4e4b\u65f6\uff0c\u5929\u5730\u77ac\u95f4\u4fbf\u5904\u4e8e\u6bc1\u706d\u7684\u8fb9\u7f18\u3002\u5371\u673a\u65f6\u523b\uff0c\u5728\u5982\u6765\u4f5b\u7956\u7684\u5927\u96c4\u5b9d\u6bbf\u4e4b\u4e0a\uff0c\u4e00\u573a\u60ca\u5929\u52a8\u5730\u7684\u6218\u6597\u4e5f\u6b63\u5728\u4e0a\u6f14......";
				} else {
					s1 = "\u800c\u5728\u8fd9\u4e4b\u524d.....";
				}
				creditLines = ResourceLoader.wrapText(s1, font, 180, '@');
				// Each of rows 0 to 2 receives five values, so shortEffects needs at least three
				// rows of length five.
				Player.shortEffects[0][0] = 3;
				Player.shortEffects[0][1] = 1;
				Player.shortEffects[0][2] = 0;
				Player.shortEffects[0][3] = 148;
				Player.shortEffects[0][4] = 3;
				Player.shortEffects[1][0] = 7;
				Player.shortEffects[1][1] = 2;
				Player.shortEffects[1][2] = 0;
				Player.shortEffects[1][3] = 152;
				Player.shortEffects[1][4] = 3;
				Player.shortEffects[2][0] = 9;
				Player.shortEffects[2][1] = 3;
				Player.shortEffects[2][2] = 0;
				Player.shortEffects[2][3] = 154;
				Player.shortEffects[2][4] = 3;
				assets.loadShopData();
				break;
			}
		}
		return;
	}
}
