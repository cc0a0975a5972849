package unnamed;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable {
    /** 上一次的按键值 */
    private int lastKey;
    /** 默认字体 */
    static final Font font = Font.getFont(0,0,0x8);
    static int state;
    static int subState;
    static int currentScreen;
    static int mode;
    static int cursorX2, cursorX3, cursorRow;
    private static String statusText;
    private static int cursorX,cursorY,backupX,backupY;
    private static String[] labels;
    /** 展示文本 */
    static String message;
    private SplashScreen config = new SplashScreen();
    static int[] keyBuffer;
    static int frameCounter;
    /** 角色 Player  */
    static Player[] actors;
    /** 资源加载器对象 */
    static ResourceLoader assets;
    static Character[] enemies;
    /** 当前玩家 */
    static Player player;
    static Npc[][] units;
    static Npc boss;
    static Block[] effects;
    static EffectSprite[] effects2;
    static EffectSprite bonusEffect;
    static EffectSprite[] buttonPanels;
    static EffectSprite[] actors2;
    static Collision[] effects3;
    /**
     * Only the first attackCount rows are used.
     */
    private static int[][] attackRects;
    private static int attackCount;
    /** 当前战斗的敌人数量 */
    static int levelNumber;
    static int gameMode;
    /**
     * Reset to the identity mapping 0, 1, 2 and so on for every fight.
     */
    static byte[] indexTable;
    private static int dialogWidth;
    private static int dialogPadX;
    private static int keyPressCount;
    static int animFrame;
    static byte phase;
    static int blinkCounter;
    static int coinCount;
    private static int stepCounter;
    static boolean dirty;
    private static int frameTicks;
    static int coins;
    static int[] counters;
    static boolean bossActive;
    private static int[] blinkFrames;
    private static String[] dialogTexts;
    static int enemyCount;
    /**
     * Holds the enemy type chosen for each fight slot, levelNumber entries long.
     */
    private static byte[] saveData;
    static int[] anchorCoords;
    static int[] rankScores;
    private static int fadeAlpha;
    private static Image bufferImage;
    private static Graphics backBuffer;
    private static boolean fadeDone;
    private static boolean fadingIn;
    private static long fadeStartTime;

    /**
     * 判断以 (x, y) 为底边中点的矩形是否与 player 的碰撞框相交
     * @param x 底边中点横坐标
     * @param y 底边纵坐标
     * @param drInMC 矩形宽度
     * @param targetH 矩形高度
     * @param flag 未使用
     * @return 相交时为 true
     */
    static boolean hitTest(int x, int y, int drInMC, int targetH, boolean flag) {
        // Both boxes are anchored at the middle of their bottom edge. The player's box is shifted
        // by offsetX/offsetY, and touching edges count as a hit. For example, x 100 and width 20
        // span 90 to 110.
        int curLeftX = player.x - (player.width >> 1);
        int curTopY = player.y - player.height;
        int curWidth = player.width;
        int curHeight = player.height;
        int left = x - (drInMC >> 1);
        if ((curLeftX + player.offsetX) <= (left + drInMC) && ((curLeftX + curWidth) + player.offsetX) >= left
                && (curTopY + player.offsetY) <= y && (((curTopY + curHeight) + player.offsetY) >= (y - targetH)))
            return true;
        return false;
    }

    /** player 激活时，把位置交还给 actors[0] 并停用 player */
    static void syncPlayerPosition(){
        // The position is copied before the player is deactivated, so actors[0] resumes exactly
        // where the player stood.
        if(player.active){
            actors[0].x = player.x;
            actors[0].y = player.y;
            player.active = false;
            Player.refresh();
        }
    }

    /**
     * 分发按键
     */
    private void handleKey(int keyCode, int action) {
        // No key is handled while bossActive is set, or unless phase is 0 and keyPressCount is 0.
        if(bossActive)
        	return;
        if (phase == 0 && keyPressCount == 0) {
            switch (keyCode) {
                case 5:
                    // Key 5 acts only when the previous key was -6.
                    if (lastKey == -6) {
                        ResourceLoader.menuCursor = 0;
                        cursorX3 = 0;
                        animFrame = 0;
                        frameCounter = 1;
                        Weather.flashing = false;
                        if (GameData.getCurrentStage() < GameData.stages.length) {
                            for(int i=0;i<Player.shortEffects.length;i++){
                                if(GameData.stageTasks[GameData.getCurrentStage()][0]==1 && Player.shortEffects[i][0] == GameData.stageTasks[GameData.getCurrentStage()][1]){
                                    GameData.setProgress(Player.shortEffects[i][4]);
                                }
                            }
                        }
                        // Only the first enemyCount - 1 enemies are set up again, each with ids
                        // from 31 and its own current stats; the rest are deactivated.
                        if (enemyCount > 1) {
                            for (int i = 0; i < enemies.length; i++) {
                                if (i < (enemyCount - 1)) {
                                    enemies[i].setup(i + 31, i, anchorCoords[(i << 1)], anchorCoords[(i << 1 ) + 1],enemies[i].moveSpeed, enemies[i].jumpHeight
                                            , enemies[i].gravity, enemies[i].frameTimer2, enemies[i].health, enemies[i].fireDelay, enemies[i].attackCooldown, enemies[i].armor, enemies[i].ammo, enemies[i].recoverRate,
                                            enemies[i].attackPower, enemies[i].dropChance, enemies[i].defense);
                                } else {
                                    enemies[i].active = false;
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
                    if (Camera.getSelectedId() >= 55) {
                        return;
                    }
                    // This costs 60 of enemies[1].health and needs at least three enemies.
                    if (enemyCount >= 3) {
                        if (enemies[1].health >= 60) {
                            enemies[1].reduceHealth(60);
                            for (int i = 0; i < CapitalArt.capitalIds.length; i++) {
                                // The selected id snaps down to a capital id it exceeds by 1 to 5.
                                // For example, with capital 12, id 15 becomes 12 while id 12 or 18
                                // stays.
                                if (Camera.getSelectedId() - CapitalArt.capitalIds[i] < 6 && Camera.getSelectedId() > CapitalArt.capitalIds[i]) {
                                    Camera.setSelectedId(CapitalArt.capitalIds[i]);
                                }
                            }
                            setScreenState(4);
                            // The actor is placed at a fixed spot, and the player form is
                            // cancelled.
                            actors[0].x = 284;
                            actors[0].y = 240;
                            syncPlayerPosition();
                            Player.refresh();
                            return;
                        }
                        message = "魔法不足";
                        changeMode(19);
                        return;
                    }
                    break;
                case 9:
                    // The counters rotate left by one: [a, b, c] becomes [b, c, a]. counters must
                    // be non-empty and at least as long as actors.
                    int first = counters[0];
                    for (int i = 0; i < counters.length && i != (counters.length - 1); i++) {
                        counters[i] = counters[i + 1];
                    }
                    counters[counters.length - 1] = first;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].group = counters[i];
                    }
                    break;
                case 11:
                    // This needs exactly four enemies and no flash in progress. It costs 100 of
                    // enemies[2].health and sets every enemy's attackCooldown to 100.
                    if (enemyCount == 4 && !Weather.flashing) {
                        if (enemies[2].health >= 100) {
                            enemies[2].reduceHealth(100);
                            Weather.startFlash();
                            for(int i=0;i<enemies.length;i++){
                                enemies[i].attackCooldown = 100;
                            }
                            break;
                        }
                        message = "魔法不足";
                        changeMode(19);
                        return;
                    }
                    break;
                case 12:
                    // Without an active player, this spends 50 of enemies[0].health to switch into
                    // a random form from vs. With an active player, it switches back only when the
                    // current tile is passable.
                    if (!bonusEffect.active && enemyCount >= 2) {
                        if (!player.active) {
                            if (enemies[0].health >= 50) {
                                for (int i = 0; i < effects3.length; i++)
                                {
                                    effects3[i].active3 = false;
                                }
                                
                                int[] vs = {
                                		4,5,8,9,10,25,28,29,36,40
            					};
            					int p2 = vs[ResourceLoader.randomRange(0,vs.length)];
                                player.active = true;
                                player.group = p2;
                                enemies[0].reduceHealth(50);
                                ResourceLoader.loadActorImage(p2);
                                player.x = actors[0].x;
                                player.y = actors[0].y;
                                player.frameIndex = 0;
                                // actors[0] is parked off-screen at (-10, -10) while the player
                                // stands in for it.
                                actors[0].x = -10;
                                actors[0].y = -10;
                                player.status = 1;
                                player.width = 10;
                                player.height = 10;
                                if (boss != null) {
                                    boss.setPaused(false);
                                }
                                EffectSprite.setup(bonusEffect, 16, player.x, (player.y - 10));
                                return;
                            }
                            message = "魔法不足";
                            changeMode(19);
                            return;
                        }
                        if (ResourceLoader.isPassable(player.getBounds(true))) {
                            syncPlayerPosition();
                            EffectSprite.setup(bonusEffect, 16, player.x, (player.y - 10));
                            return;
                        }
                    }
                    break;
                default:
                    if (player.active) {
                        // On screen 6 the direction keys move the player the opposite way, with no
                        // move() call and no frame change.
                        int s = 8;
                        switch (action) {
                            case 2: // down
                                player.followRoute();
                                if (currentScreen != 6) {
                                    player.move(0, s, 1);
                                    player.frameOffset = 1;
                                } else {
                                    player.y -= s;
                                }
                                break;
                            case 1: // up
                                player.followRoute();
                                if (currentScreen != 0x6) {
                                    player.move(0, -s, 0);
                                    player.frameOffset = 0;
                                } else {
                                    player.y += s;
                                }
                                break;
                            case 3: // left
                                player.followRoute();
                                if (currentScreen != 0x6) {
                                    player.move(-s, 0, 2);
                                    player.frameOffset = 2;
                                } else {
                                    player.x += s;
                                }
                                break;
                            case 4: // right
                                player.followRoute();
                                if (currentScreen != 0x6) {
                                    player.move(s, 0, 3);
                                    player.frameOffset = 3;
                                } else {
                                    player.x -= s;
                                }
                                break;
                            case 5:
                                moveFocusSprite(boss);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    actors[0].handleCommand(action);
                    break;
            }
        }
    }

    /**
     * 为 attackRects 中记录的对象标记脏区域
     */
    static void drawAttackRects() {
        for (int i = 0; i < attackCount; i++) {
            // Each row of attackRects holds a type (1 for an actor, 2 for units[0], 3 for
            // units[1]) and an index. The actor area spans 48 by 48 px and an NPC area 16 by 16
            // px, above the foot point.
            switch (attackRects[i][0]) {
                case 1: // player
                    Camera.markDirtyTiles(actors[attackRects[i][1]].x -8 -16,
                            actors[attackRects[i][1]].y - 48, actors[attackRects[i][1]].x + 8 + 16,
                            actors[attackRects[i][1]].y);
                    break;
                case 2: // npc, type 0
                    Camera.markDirtyTiles(units[0][attackRects[i][1]].x - 8,
                            units[0][attackRects[i][1]].y - 16, units[0][attackRects[i][1]].x + 8,
                            units[0][attackRects[i][1]].y);
                    break;
                case 3: // npc, type 1
                    Camera.markDirtyTiles(units[1][attackRects[i][1]].x - 8,
                            units[1][attackRects[i][1]].y - 16, units[1][attackRects[i][1]].x + 8,
                            units[1][attackRects[i][1]].y);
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
     * y2, anchor and color are ignored. A 1 px outline in four directions is drawn first, then the
     * fixed fill colour on top.
     */
    private static void drawOutlinedText(Graphics g, String str, int x, int y, int y2, int anchor, int color) {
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
    static void drawMessageLines(Graphics g, String str, int x, int y, int maxWidth, int lineHeight, int anchor) {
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
            // in memory at once. This step expects enemies to hold at least three entries.
            for (int i = 0; i < ResourceLoader.skillImages.length; i++) {
                ResourceLoader.skillImages[i] = null;
            }
            for (int i = 0; i < 3; i++) {
                ResourceLoader.actorImages[enemies[i].group] = null;
            }

            for (int i = 0; i < ResourceLoader.logoImages.length; i++) {
                ResourceLoader.logoImages[i] = null;
            }
            for (int i = 0; i < enemyCount; i++) {
                ResourceLoader.loadActorImage(i);
            }
            assets.resetScene();
            Camera.releaseImages();
            if (CapitalArt.isTrapId(Camera.getSelectedId())) {
                CapitalArt.loadCapital();
            } else {
                Camera.loadMap();
            }
            assets.loadSceneData();
            assets.loadSceneImages();
            assets.loadSceneObjects();
            ResourceLoader.loadTrackArrays(0);
            ResourceLoader.loadTrackArrays(2);
            Npc.loadNpcData();
            assets.loadSceneItems();
            assets.loadItemImages();
            int exceptionDoor = 0;
            int exceptionStar = -1;
            // Trap records are initialLives shorts each, so this is the number of trap records.
            int trapCount = ResourceLoader.trapData.length / ResourceLoader.initialLives ;
            // Door records are defaultSpeed shorts each, with field 9 holding the scene id. Only
            // the first matching door index is kept, so doors for one scene are read as a
            // contiguous run from exceptionStar.
            for (int i = 0; i < (ResourceLoader.doorData.length / ResourceLoader.defaultSpeed ); i++) {
                if (Camera.getSelectedId() == ResourceLoader.doorData[9 + i * ResourceLoader.defaultSpeed]) {
                    exceptionDoor++;
                    if (exceptionStar == -1) {
                        exceptionStar = i;
                    }
                }
            }
            // Traps fill the front of effects3 and doors take the remaining inactive slots.
            effects3 = new Collision[trapCount + exceptionDoor]; // trap + door
            for (int i = 0; i < effects3.length; i++) {
                effects3[i] = new Collision();
            }
            if (effects3 != null) {
                int t = trapCount; // trap count
                short[] tmp = new short[ResourceLoader.initialLives ];
                if (CapitalArt.isTrapId(Camera.getSelectedId())) {
                    CapitalArt.loadTrapImages();
                    stepCounter = 0;
                    for (int i = 0; i < t; i++) {
                        for (int j = 0; j < ResourceLoader.initialLives ; j++) {
                            if (!effects3[i].active) {
                                tmp[j] = ResourceLoader.trapData[stepCounter * ResourceLoader.initialLives  + j];
                            }
                        }
                        effects3[i] = new Collision(tmp);
                        stepCounter++;
                    }
                } else {
                    stepCounter = 0;
                    for (int i = 0; i < t; i++) {
                        for (int j = 0; j < ResourceLoader.initialLives ; j++) {
                            if (!effects3[i].active) {
                                tmp[j] = ResourceLoader.trapData[stepCounter * ResourceLoader.initialLives  + j];
                            }
                        }
                        effects3[i] = new Collision(tmp);
                        ResourceLoader.loadTrapImage(tmp[1]);
                        stepCounter++;
                    }
                }
                t = exceptionDoor; // door count
                int offset = exceptionStar;
                short[] data = new short[ResourceLoader.defaultSpeed];
                int j = 0;
                for (int i = 0; i < t; i++) {
                    for (j = 0; j < ResourceLoader.defaultSpeed; j++) {
                        data[j] = ResourceLoader.doorData[offset * ResourceLoader.defaultSpeed + j];
                    }
                    short[] copy = data;
                    // Each door goes into the first slot still inactive after the traps were
                    // built.
                    for (j = 0; j < effects3.length; j++) {
                        if (!effects3[j].active) {
                            effects3[j].setupFromArray(copy,j);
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
                    ResourceLoader.pendingFlag = false;
                }
                stepCounter =0;
                int n = 0;
                // NPC records are Npc.frameCount shorts each, field 0 being the NPC number. The
                // record copied into buf is picked by stepCounter, not id, so both must advance
                // together.
                for (int id = 0; id < (Npc.npcData.length/ Npc.frameCount); id++)
                {
                    int npcType = 0;
                    short[] buf = new short[ Npc.frameCount];
                    // 编号大于 50 的 NPC 放入 units[1]
                    if( Npc.npcData[0+id* Npc.frameCount] > 50)
                    {
                        npcType = 1;
                        // A units[1] NPC with fewer than two enemies ends the whole loop, so every
                        // later record is dropped too.
                        if(enemyCount < 2){
                            break;
                        }
                    }
                    n = findFreeSlot(npcType);
                    if( n < 0)
                        continue;
                    // 编号 41 ~ 50 的 NPC 在 rankScores 对应项非 0 时跳过
                    if(Npc.npcData[0+id* Npc.frameCount] > 40 && Npc.npcData[0+id* Npc.frameCount] <= 50){
                        // rankScores is indexed by NPC number minus 41, so numbers 41 to 50 map to
                        // entries 0 to 9.
                        if(Npc.npcData[0+id* Npc.frameCount] > 40 && Npc.npcData[0+id* Npc.frameCount] <= 50 && rankScores[Npc.npcData[0+id* Npc.frameCount]-41]!=0){
                            stepCounter++;
                            continue;
                        }
                    }
                    for(int i = 0; i< Npc.frameCount; i++)
                    {
                        buf[i] = Npc.npcData[stepCounter * Npc.frameCount + i];
                    }
                    // On screen 0 with pendingFlag set, fields 2 to 4 and the path index come from
                    // frameTable, four entries per NPC. The table is cleared after the last
                    // record, so it is used only once.
                    if (ResourceLoader.pendingFlag && currentScreen == 0) {
                        if (npcType == 0) {
                            buf[2] = (short) Npc.frameTable[(id << 2)];
                            buf[3] = (short) Npc.frameTable[(id << 2) + 1];
                            buf[4] = (short) Npc.frameTable[(id << 2) +2];
                            units[0][id].pathIndex = Npc.frameTable[(id << 2) +3];
                            if (id == (Npc.npcData.length / Npc.frameCount - 1)) {
                                ResourceLoader.pendingFlag = false;
                                Npc.frameTable = null;
                            }
                        }
                    }
                    units[npcType][n].loadData(buf, n);
                    ResourceLoader.loadColorArrays(0x3);

                    // Actor 43 is recoloured per scene group. The colour index is (selectedId - 1)
                    // / 6 - 1; for example, scene 13 gives 1 and scene 7 gives 0.
                    if(buf[1] == 43 && Camera.getSelectedId()>1){
                        ResourceLoader.actorImages[buf[1]] = ResourceLoader.recolorImage("/res/actor/p" + buf[1] + ".png", ResourceLoader.npcColor1[(Camera.getSelectedId()-1)/6-1],
                                ResourceLoader.npcColor2[(Camera.getSelectedId()-1)/6-1], false);
                    }else{
                        ResourceLoader.loadActorImage(buf[1]);
                    }
                    stepCounter++;
                }
            } catch (Exception e2) {
                System.out.println(new StringBuffer().append("create NPC error ,ex = ").append(e2).toString());
            }
            assets.finishSceneLoad();
            ResourceLoader.loadTrackArrays(3);
            // These one-time flags are set and saved the first time scenes 5, 12, 24, 36 and 48
            // are entered. A value of -1 means not yet set.
            if(Session.flags[2] == -1 && Camera.getSelectedId() == 5){
                Session.setFlag(2);
                Session.save();
            }
            if(Session.flags[4] == -1 && Camera.getSelectedId() == 12){
                Session.setFlag(4);
                Session.save();
            }
            if(Session.flags[12] == -1 && Camera.getSelectedId() == 24){
                Session.setFlag(12);
                Session.save();
            }
            if(Session.flags[19] == -1 && Camera.getSelectedId() == 36){
                Session.setFlag(19);
                Session.save();
            }
            if(Session.flags[25] == -1 && Camera.getSelectedId() == 48){
                Session.setFlag(25);
                Session.save();
            }
    	    ResourceLoader.loadStatusImages();
            // The fade starts over for every scene, timed from this moment.
            frameTicks = 0;
            fadeStartTime = System.currentTimeMillis();
            fadingIn = false;
            fadeDone = false;
            fadeAlpha = 0;
            bufferImage = Image.createImage(112, 26);
            backBuffer = bufferImage.getGraphics();
    	    ResourceLoader.loadTransImages();
            System.gc();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append(" load scene res : ").append(e).toString());
        }
    }

    /**
     * Enemies with status 8 are counted whether active or not.
     */
    static int countActiveFighters() {
        int count = 0;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].status == 8) {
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
        for (int j = 0; j < enemies.length; j++) {
            enemies[j] = new Character();
            enemies[j].active = false;
        }
        for (int j = 0; j < effects2.length; j++) {
            effects2[j] = new EffectSprite();
        }
        for (int j = 0; j < buttonPanels.length; j++) {
            buttonPanels[j] = new EffectSprite();
        }
        for (int j = 0; j < actors2.length; j++) {
            actors2[j] = new EffectSprite();
        }
        for (int j = 0; j < effects.length; j++) {
            effects[j] = new Block();
        }
        Player.resetTables();
        ResourceLoader.menuCursor = 0;
    }

    /**
     * 加载战斗相关的资源
     */
    static void loadFightResources() {
    	 for (int i = 0; i < indexTable.length; i++) {
             indexTable[i] = (byte) i;
         }
        Weather.flashing = false;
        blinkCounter = 0;
        coinCount = 0;
        ResourceLoader.menuCursor = 0;
        ResourceLoader.bossActive = 0;
        ResourceLoader.fightStage = 0;
        saveData = new byte[levelNumber];
        byte[] fixed = {14,18,20};
        try {
            for (int j = 0; j < enemies.length; j++) {
                // Same rule as the key-5 reset: only enemies below enemyCount - 1 are set up, with
                // positions taken from x,y pairs in anchorCoords.
                if (j < (enemyCount - 1)) {
                    enemies[j].setup(j + 31, j, anchorCoords[(j << 1)], anchorCoords[(j << 1 ) + 1],enemies[j].moveSpeed, enemies[j].jumpHeight
                            , enemies[j].gravity, enemies[j].frameTimer2, enemies[j].health, enemies[j].fireDelay, enemies[j].attackCooldown, enemies[j].armor, enemies[j].ammo, enemies[j].recoverRate,
                            enemies[j].attackPower, enemies[j].dropChance, enemies[j].defense);
                } else {
                    enemies[j].active = false;
                }
            }
            for (int k = 0; k < 4; k++) {
                ResourceLoader.recentKeys[k] = (byte) k;
            }
            // Modes 20 to 27 are a single fixed enemy in effects[0] rather than a random draw.
            if(gameMode < 28 && gameMode >= 20){
                effects[0].init(0, gameMode,
                        ResourceLoader.pixelSizes[0], ResourceLoader.pixelSizes[1], false);
                ResourceLoader.loadEnemyImage(gameMode);
            }else{
                for (int i = 0; i < levelNumber; i++) {
                    // Each draw picks a random entry of this area's enemy table; the row is
                    // areaIndex - 1, so areaIndex must be at least 1.
                    byte index = ResourceLoader.otherBytes[Camera.areaIndex - 1][ResourceLoader.randomRange(0,ResourceLoader.otherBytes[Camera.areaIndex - 1].length)];
                    saveData[i] = index;
                    // Three-enemy fights where slot 1 or 2 drew 25 or 26 get reshaped. saveData is
                    // freshly zeroed, so at i == 1 the slot 2 test still reads 0.
                    if(levelNumber == 3 && ((saveData[1] == 25 || saveData[1] == 26) || (saveData[2] == 25 || saveData[2] == 26))){
                        // A 25 in slot 1 becomes 14 or 18 depending on the parity of a draw from 1
                        // to 10; anything else becomes 20.
                        if(i==1){
                            byte tempIndex;
                            if(saveData[i] == 25) {
                                int r = ResourceLoader.randomRange(1,11);
                                if(r%2 == 0){
                                    tempIndex = fixed[0];
                                }
                                else{
                                    tempIndex = fixed[1];
                                }
                            }else{
                                tempIndex = fixed[2];
                            }
                            saveData[i] = tempIndex;
                        }
                        else if(i==2){
                            byte tempIndex;
                            if(saveData[i] == 25) {
                                tempIndex = saveData[1];
                            }else{
                                tempIndex = fixed[2];
                            }
                            saveData[i] = tempIndex;
                        }
                        index = saveData[i];
                    }
                    else if(levelNumber ==3 && i==2){
                        if(saveData[0] != saveData[1]){
                            if(index == saveData[0] && index != saveData[1]){
                                index = saveData[1];
                            }
                        }
                        else{
                            if(index != saveData[1]){
                                index = saveData[1];
                            }
                        }
                    }
                    // pixelSizes holds one block per fight size starting at (levelNumber - 1) *
                    // levelNumber, with an x,y pair per slot. For example, levelNumber 3, slot 2
                    // reads entries 10 and 11 (base 6); levelNumber 2 starts at 2.
                    effects[i].init(i, index, ResourceLoader.pixelSizes[((levelNumber-1) * levelNumber) + (i << 1)], ResourceLoader.pixelSizes[((levelNumber-1) * levelNumber) + ((i << 1) + 1)], false);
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
}
