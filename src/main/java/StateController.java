/*
 * Runs a vertical-scrolling shooter as a state machine over numbered states. It keeps the
 * per-level play state and draws each screen. The stepState, tickState, lateTickState and
 * paintState methods each dispatch on currentState, and the int that stepState returns is handed
 * back to the caller. exitState must run before enterState, because enterState overwrites the
 * currentState that exitState dispatches on. loadLevel fills the canvas's item and enemy arrays
 * from the GameCanvas level streams; after that, movement, hit tests and drawing share one scroll
 * value, so world y minus scrollY gives screen y. Fixed slot arrays hold player bullets,
 * explosions and level-5 wave shots, and gridTable links grouped enemies to shared hit counters.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All mutable play state lives in public fields. Positions are in pixels: items, enemies and
 * bullets keep a world y, while the player, the boss shot and the wave shots use screen y.
 */
public final class StateController {

    /**
     * Owns the level arrays (item and enemy types and positions) that loadLevel fills and
     * updateGame moves and marks.
     */
    public GameCanvas canvas;
    /**
     * Requested state. Updates and tick handlers set it, and enterState and exitState act only
     * when it differs from currentState.
     */
    public int nextState;
    /**
     * Starts at -1, so the first enterState call always sees a change and enters state 50.
     */
    public int currentState;
    /**
     * Set by the menu and read by updateMessage: 0 resumes play, and 1 takes the path that returns
     * 3.
     */
    public int menuChoice;
    /**
     * Index of the highlighted menu entry; its label is texts[11 + menuCursor]. With menuCount 2,
     * the keys keep it between 1 and 2.
     */
    public int menuCursor;
    /**
     * Number of menu entries shown. The menu shows the last menuCount of indexes 0..2, so 2 shows
     * indexes 1 and 2.
     */
    public int menuCount;
    /**
     * Either 0 or 1, toggled by key 5 in tickGame. It picks the player and bullet sprite frames
     * and widens the player clip by 5.
     */
    public int walkFrame = 0;
    /**
     * Player left edge in screen pixels. It moves in steps of 4 between 0 and screenWidth - 16.
     */
    public int playerX = 56;
    /**
     * World scroll position. As it drops, world y minus scrollY grows, so level objects move down
     * the screen.
     */
    public int scrollY = 16;
    /**
     * Pixels the player is raised above the bottom edge, in steps of 4. Every player-relative y
     * subtracts it.
     */
    public int liftOffset = 0;
    /**
     * Also the pixel width of the red part of the 100-pixel health bar. At 0 or below, updateGame
     * requests state 52.
     */
    public int health = 100;
    /**
     * Counts player bullets that reach a world y below 16 while in wave mode; more than 80
     * requests state 53.
     */
    public int missCount = 0;
    /**
     * Counts updates toward the next automatic shot; a value of -1 turns auto fire off.
     */
    public int tickTimer = 0;
    /**
     * Number of items read for the current level; it bounds the item loops in paintItems.
     */
    public int itemCount;
    /**
     * Number of enemies read for the current level; it bounds every enemy loop.
     */
    public int enemyCount;
    /**
     * Five bullet slots. bulletX is a screen x, and bulletY is a world y set to scrollY at the
     * moment of firing.
     */
    public int[] bulletX;
    public int[] bulletY;
    public boolean[] bulletActive;
    /**
     * Three explosion slots. effectFrame runs 0..5 and is advanced by paintEffects, not by
     * updates.
     */
    public boolean[] effectActive;
    public int[] effectX;
    public int[] effectY;
    public int[] effectFrame;
    /**
     * Group table built by loadLevel; the search offsets for its two group sizes depend on
     * pairStart.
     */
    public byte[] gridTable;
    /**
     * Offset in gridTable where the three-byte type-16 groups begin, right after the four-byte
     * type-18 groups.
     */
    public int pairStart;
    /**
     * The one enemy shot, kept in screen coordinates. Only kind 2 is moved into the player and
     * drawn.
     */
    public int shotX;
    public int shotY;
    public int shotKind;
    public boolean shotActive;
    /**
     * Five level-5 wave slots. Each shot slides from waveStartX toward waveTargetX over 16 steps
     * while dropping 8 pixels per update.
     */
    public int[] waveStartX;
    public int[] waveY;
    public boolean[] waveActive;
    public int[] waveTargetX;
    public int[] waveBaseY;
    public int[] waveStep;
    /**
     * Set when level 5's scroll stops. It turns on wave spawning, pass counting and wave drawing.
     */
    public boolean waveMode = false;

    // 构造器：初始化游戏状态和对象
    public StateController(GameCanvas canvas) {
        // Every slot array starts inactive. The -1 current state against the pending 50 makes the
        // first enterState enter the level-start state.
        this.canvas = canvas;
        currentState = -1;
        nextState = 50;
        menuChoice = 0;
        bulletX = new int[5];
        bulletY = new int[5];
        bulletActive = new boolean[5];
        bulletActive[0] = false;
        bulletActive[1] = false;
        bulletActive[2] = false;
        bulletActive[3] = false;
        bulletActive[4] = false;
        effectActive = new boolean[3];
        effectActive[0] = false;
        effectActive[1] = false;
        effectActive[2] = false;
        effectX = new int[3];
        effectY = new int[3];
        effectFrame = new int[3];
        shotActive = false;
        waveStartX = new int[5];
        waveY = new int[5];
        waveTargetX = new int[5];
        waveBaseY = new int[5];
        waveStep = new int[5];
        waveActive = new boolean[5];
        waveActive[0] = false;
        waveActive[1] = false;
        waveActive[2] = false;
        waveActive[3] = false;
        waveActive[4] = false;
    }

    /**
     * Applies a pending state change: it resets GameCanvas.frameTimer, runs the target's entry
     * action, then commits nextState to currentState. Nothing happens while GameCanvas.restoring
     * is set or when no change is pending. Entering 51 has no entry action, so resuming play keeps
     * every play field as it was.
     */
    public final void enterState() {
        if (nextState == currentState || GameCanvas.restoring) {
            return;
        }
        GameCanvas.frameTimer = 0;
        switch (nextState) {
            case 50:
                initIntro();
                prepareIntro();
                break;

            case 52:
                enterLose();
                break;

            case 53:
                enterWin();
                break;

            case 54:
                enterLostLife();
                break;

            case 55:
                // The level goes up on entry, before the pass screen shows; tickLevelPass's level
                // > 5 test relies on this.
                advanceLevel();
                break;

            case 56:
                enterPause();
                break;

            case 57:
                enterMessage();
                break;

            case 59:
                enterMenu();
                break;
        }
        currentState = nextState;
    }

    // 执行当前状态的离开逻辑
    public final void exitState() {
        // Runs the exit action of the state being left, under the same guard as enterState. Once
        // enterState has committed the change, this call does nothing. States 51 and 59 have no
        // exit case.
        if (nextState == currentState || GameCanvas.restoring) {
            return;
        }
        switch (currentState) {
            case 50:
                exitIntro();
                break;

            case 52:
                exitLose();
                break;

            case 53:
                exitWin();
                break;

            case 54:
                exitLostLife();
                break;

            case 55:
                exitLevelPass();
                break;

            case 56:
                exitPause();
                break;

            case 57:
                exitMessage();
                break;
        }
    }

    /**
     * Runs the current state's update and returns its result. It returns -1 when that update
     * reports nothing, or when the state has no case here, such as -1 before the first enterState.
     */
    public final int stepState() {
        int result = -1;
        switch (currentState) {
            case 50:
                result = loadLevel();
                break;

            case 51:
                result = updateGame();
                break;

            case 52:
                result = updateLose();
                break;

            case 53:
                result = updateWin();
                break;

            case 54:
                result = updateLostLife();
                break;

            case 55:
                result = updateLevelPass();
                break;

            case 56:
                result = updatePause();
                break;

            case 57:
                result = updateMessage();
                break;

            case 59:
                result = updateMenu();
                // A menu result of 51 becomes a state request instead of being passed up to the
                // caller.
                if (result == 51) {
                    nextState = result;
                    result = -1;
                }
                break;
        }
        return result;
    }

    // ====== 状态渲染入口 paintState ======
    // 根据当前状态绘制游戏图形
    public final void paintState(Graphics g) {
        // Draws only the current state. A state without a case, such as -1 before the first
        // enterState, leaves the screen untouched.
        switch (currentState) {
            case 50:
                paintIntro(g);
                break;

            case 51:
                paintGame(g);
                break;

            case 52:
                paintLose(g);
                break;

            case 53:
                paintWin(g);
                break;

            case 54:
                paintLostLife(g);
                break;

            case 55:
                paintLevelPass(g);
                break;

            case 56:
                paintPause(g);
                break;

            case 57:
                paintMessage(g);
                break;

            case 59:
                paintMenu(g);
                break;
        }
    }

    /**
     * Per-frame hook for key handling outside the update. Only the game, lost-life, level-pass and
     * pause handlers do any work.
     */
    public final void tickState() {
        switch (currentState) {
            case 50:
                tickIntro();
                break;

            case 51:
                tickGame();
                break;

            case 52:
                tickLose();
                break;

            case 53:
                tickWin();
                break;

            case 54:
                tickLostLife();
                break;

            case 55:
                tickLevelPass();
                break;

            case 56:
                tickPause();
                break;

            case 57:
                tickMessage();
                break;

            case 59:
                tickMenu();
                break;
        }
    }

    /**
     * Second per-frame hook; every late handler in this class is empty.
     */
    public final void lateTickState() {
        switch (currentState) {
            case 50:
                lateIntro();
                break;

            case 51:
                lateGame();
                break;

            case 52:
                lateLose();
                break;

            case 53:
                lateWin();
                break;

            case 54:
                lateLostLife();
                break;

            case 55:
                lateLevelPass();
                break;

            case 56:
                latePause();
                break;

            case 57:
                lateMessage();
                break;

            case 59:
                lateMenu();
                break;
        }
    }

    private void initIntro() {
    }

    private void exitIntro() {
    }

    // ====== 关卡加载 loadLevel ======
    // 解析关卡数据，初始化道具与敌机队列
    private int loadLevel() {
        // This waits for a key. For level m, items come from levelData[(m - 1) * 2] and enemies from
        // the slot after it, so level 1 reads 0 and 1. Each stream is reset, so reloading reads
        // from its head.
        if (GameCanvas.pressedKey > 0) {
            // Item stream layout: a count, one skipped int, then three ints per item (tile, x, y).
            // Rewinding first makes a reload of the same level read identical data.
            GameCanvas.levelData[(GameCanvas.level - 1) * 2].rewind();
            itemCount = GameCanvas.levelData[(GameCanvas.level - 1) * 2].readInt();
            GameCanvas.levelData[(GameCanvas.level - 1) * 2].readInt();
            canvas.itemTiles = new int[itemCount];
            canvas.itemX = new int[itemCount];
            canvas.itemWorldY = new int[itemCount];
            for (int i = 0; i < itemCount; ++i) {
                canvas.itemTiles[i] = GameCanvas.levelData[(GameCanvas.level - 1) * 2].readInt();
                // Positions are stored in 16-pixel units, and shifting left by 4 gives pixels: a
                // stored x of 3 becomes 48, and a stored y of 113 becomes 1808.
                canvas.itemX[i] = GameCanvas.levelData[(GameCanvas.level - 1) * 2].readInt() << 4;
                canvas.itemWorldY[i] = GameCanvas.levelData[(GameCanvas.level - 1) * 2].readInt() << 4;
            }
            GameCanvas.levelData[(GameCanvas.level - 1) * 2 + 1].rewind();
            // Enemy stream layout: a count, two skipped ints, then type, x and y per enemy.
            enemyCount = GameCanvas.levelData[(GameCanvas.level - 1) * 2 + 1].readInt();
            GameCanvas.levelData[(GameCanvas.level - 1) * 2 + 1].readInt();
            GameCanvas.levelData[(GameCanvas.level - 1) * 2 + 1].readInt();
            // These new arrays replace the previous level's arrays, which also drops the type-99
            // destroyed marks from earlier play.
            canvas.enemyTypes = new int[enemyCount];
            canvas.enemyX = new int[enemyCount];
            canvas.enemyWorldY = new int[enemyCount];
            for (int i = 0; i < enemyCount; ++i) {
                canvas.enemyTypes[i] = GameCanvas.levelData[(GameCanvas.level - 1) * 2 + 1].readInt();
                canvas.enemyX[i] = GameCanvas.levelData[(GameCanvas.level - 1) * 2 + 1].readInt() << 4;
                canvas.enemyWorldY[i] = GameCanvas.levelData[(GameCanvas.level - 1) * 2 + 1].readInt() << 4;
            }

            // 初始化敌机编组表
            gridTable = new byte[60];
            // gridTable groups an enemy with its partners and a hit counter. A type-18 group takes
            // four bytes: its own index, its type-12 partner, its type-13 partner, and hits left,
            // which starts at 3. A type-16 group takes three bytes: its own index, its type-22
            // partner, and hits left, which starts at 2. All type-18 groups are written before any
            // type-16 group, and the type-16 groups start at pairStart, so a search steps over
            // whole groups and never takes a counter for an index. Indexes are stored as bytes.
            // More groups than fit in 60 bytes, such as sixteen four-byte groups, throw
            // ArrayIndexOutOfBoundsException.
            switch (GameCanvas.level) {
                // Only levels 1 to 5 build groups; any other level writes none and leaves
                // pairStart unchanged.
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    int slot = 0;
                    for (int enemy = 0; enemy < enemyCount; ++enemy) {
                        if (canvas.enemyTypes[enemy] == 18) {
                            gridTable[slot] = (byte) enemy;
                            for (int j = 0; j < enemyCount; ++j) {
                                // A type-12 partner must sit exactly one 16-pixel row above or
                                // below the boss and less than 32 pixels away in x. The inner loop
                                // does not break, so when several match, the last one wins.
                                // Example: a boss at x 48, y 800 takes a type-12 at x 64, y 784
                                // (dy 16, dx 16).
                                if (canvas.enemyTypes[j] == 12
                                && (canvas.enemyWorldY[gridTable[slot]] - canvas.enemyWorldY[j]
                                == 16 || canvas.enemyWorldY[gridTable[slot]] - canvas.enemyWorldY[j]
                                == -16) && Math.abs(canvas.enemyX[j] - canvas.enemyX[enemy])
                                < 32) {
                                    gridTable[slot + 1] = (byte) j;
                                }

                                if (canvas.enemyTypes[j] == 13
                                && (canvas.enemyWorldY[gridTable[slot]] - canvas.enemyWorldY[j]
                                == 16 || canvas.enemyWorldY[gridTable[slot]] - canvas.enemyWorldY[j]
                                == -16) && Math.abs(canvas.enemyX[j] - canvas.enemyX[enemy])
                                < 32) {
                                    gridTable[slot + 2] = (byte) j;
                                }
                            }
                            gridTable[slot + 3] = (byte) 3;
                            slot += 4;
                        }
                    }
                    // pairStart ends as 4 times the number of type-18 enemies; for example, two
                    // bosses give 8.
                    pairStart = slot;

                    for (int enemy = 0; enemy < enemyCount; ++enemy) {
                        if (canvas.enemyTypes[enemy] == 16) {
                            gridTable[slot] = (byte) enemy;
                            for (int j = 0; j < enemyCount; ++j) {
                                // A type-22 partner needs exactly the same x and a row above or
                                // below; the first match is taken.
                                if (canvas.enemyTypes[j] == 22
                                && (canvas.enemyWorldY[gridTable[slot]] - canvas.enemyWorldY[j] == 16
                                || canvas.enemyWorldY[gridTable[slot]] - canvas.enemyWorldY[j] == -16) && canvas.enemyX[j] == canvas.enemyX[enemy]) {
                                    gridTable[slot + 1] = (byte) j;
                                    break;
                                }
                            }

                            gridTable[slot + 2] = (byte) 2;
                            slot += 3;
                        }
                    }
                    break;
            }

            // Only health and the enemy shot are reset here. playerX, liftOffset, bullets,
            // effects, missCount and the wave fields keep their values from earlier play.
            health = 100;
            shotActive = false;
            // Play starts at world scroll 1792, which drops 2 per update. Outside level 5 the course
            // reaches the scrollY <= 0 exit after 896 updates.
            scrollY = 1792;
            // The level starts through nextState; the return value is -1 either way.
            nextState = 51;
            return -1;
        } else {
            // Without a key press, nothing is read and state 50 keeps showing its intro screen.
            return -1;
        }
    }

    private void paintIntro(Graphics g) {
        paintBackground(g);
        // Story text is drawn only for level 1, in the small font; other levels show just the
        // background.
        if (GameCanvas.level == 1) {
            g.setFont(GameCanvas.smallFont);
            g.drawString("昂贵的“炎帝 3”无", 40, 15, Graphics.LEFT | Graphics.TOP);
            g.drawString("法批量生产。尽管", 40, 30, Graphics.LEFT | Graphics.TOP);
            g.drawString("我们凭借这种先进", 40, 45, Graphics.LEFT | Graphics.TOP);
            g.drawString("的战机取得了一些", 40, 60, Graphics.LEFT | Graphics.TOP);
            g.drawString("战术胜利，然而在", 40, 75, Graphics.LEFT | Graphics.TOP);
            g.drawString("战略上敌人仍占主", 40, 90, Graphics.LEFT | Graphics.TOP);
            g.drawString("动。决胜的战役开", 40, 105, Graphics.LEFT | Graphics.TOP);
            g.drawString("始了，战斗吧！", 40, 120, Graphics.LEFT | Graphics.TOP);
        }
    }

    private void tickIntro() {
    }

    private void lateIntro() {
    }

    public final void prepareIntro() {
    }

    private void returnToMenu() {
    }

    // ====== 主游戏循环 updateGame ======
    // 飞机移动、发射子弹、敌机AI全部在此更新
    private int updateGame() {
        // One play update, in this order: health check, auto fire, scroll, level-5 wave shots,
        // end-of-course check, enemy shot, bullets, enemies, keys. A state request made early does
        // not stop the rest of the update from running.
        if (health <= 0) {
            nextState = 52;
        }

        // 自动发射子弹（每5帧发一次）
        if (tickTimer != -1) {
            ++tickTimer;
            if (tickTimer >= 5) {
                tickTimer = 0;
                fireBullet();
            }
        }

        // 背景向下滚动
        scrollY -= 2;

        // In level 5 the scroll is undone once scrollY reaches 176, so that level never hits the
        // scrollY <= 0 exit and ends through wave mode instead. From the 1792 start this takes 808
        // updates.
        if (GameCanvas.level == 5 && scrollY <= 176) {
            scrollY += 2;
            waveMode = true;
        }

        if (waveMode) {
            // One random slot from 0 to 4 is tried per update. If that slot is busy, nothing
            // spawns this time, so spawns thin out as slots fill.
            int slot = randomIndex(5);
            if (!waveActive[slot]) {
                waveActive[slot] = true;
                waveY[slot] = 32;
                // Spawn columns are 32 pixels apart, from x 16 for slot 0 to x 144 for slot 4. The
                // target is the player's x at spawn time, so a shot heads for where the player
                // was.
                waveStartX[slot] = 16 + (slot << 5);
                waveTargetX[slot] = playerX;
                waveBaseY[slot] = GameCanvas.screenHeight - GameCanvas.images[3].getHeight() - liftOffset;
                waveStep[slot] = 0;
            }

            for (int i = 0; i < 5; ++i) {
                // A shot more than 16 pixels below the screen frees its slot.
                if (waveY[i] > GameCanvas.screenHeight + 16) {
                    waveActive[i] = false;
                    waveStep[i] = 0;
                }
                // The step counter advances for every slot, active or not; a new spawn resets it
                // to 0.
                ++waveStep[i];
                if (waveActive[i]) {
                    waveY[i] += 8;
                    int dx = waveTargetX[i] - waveStartX[i];
                    // x moves linearly from start to target over 16 steps. Example: slot 2 starts
                    // at 80 with the player at 56, so dx is -24; at step 8, x = 80 + (-24 × 8) /
                    // 16 = 68, and at step 16, x = 56. Past step 16, the same formula carries x
                    // beyond the target.
                    int x = waveStartX[i] + dx * waveStep[i] / 16;
                    int y = waveY[i];
                    int px = playerX;
                    int py = GameCanvas.screenHeight - GameCanvas.images[3].getHeight() - liftOffset;
                    // The shot's 8×12 box is tested against the player's box inset by 2 pixels: x
                    // from px+2 to px+14 and y from py+2 to py+22. A hit costs 10 health and frees
                    // the shot.
                    if (x + 8 > px + 2 && x < px + 14 && y + 12 > py + 2 && y < py + 22) {
                        health -= 10;
                        waveActive[i] = false;

                        // The explosion takes the first free of the three effect slots. When all
                        // three are busy, no effect is shown, but the hit still counts.
                        for (int k = 0; k < 3; ++k) {
                            if (!effectActive[k]) {
                                effectActive[k] = true;
                                effectX[k] = x;
                                effectY[k] = y;
                                effectFrame[k] = 0;
                                break;
                            }
                        }
                    }
                }
            }

            for (int i = 0; i < 5; ++i) {
                // In wave mode, each bullet below world y 16 counts as passed. With scrollY held
                // at 178, a bullet starts at 178 and drops 12 per update, so it goes below 16
                // after 14 moves (178 - 168 = 10), unless the off-screen check frees it first.
                if (bulletActive[i] && bulletY[i] < 16) {
                    ++missCount;
                    if (missCount > 80) {
                        nextState = 53;
                        // Clearing the key keeps the win screen's any-key check from seeing this
                        // update's key.
                        GameCanvas.pressedKey = 0;
                    }

                    bulletActive[i] = false;

                    for (int k = 0; k < 3; ++k) {
                        if (!effectActive[k]) {
                            effectActive[k] = true;
                            effectX[k] = bulletX[i];
                            effectY[k] = bulletY[i];
                            effectFrame[k] = 0;
                            break;
                        }
                    }
                }
            }
        }

        // Outside level 5, the course ends here. In level 5, scrollY is held near 178 and never
        // reaches 0.
        if (scrollY <= 0) {
            nextState = 55;
        }

        if (shotActive) {
            // The boss shot moves in screen pixels, 10 down per update, regardless of scrolling.
            shotY += 10;
            switch (shotKind) {
                case 2:
                    int playerY = GameCanvas.screenHeight - GameCanvas.images[3].getHeight() - liftOffset;
                    // The shot is tested at its lower end (shotY + 16), strictly inside the
                    // player's 16×25 box; a hit costs 10 health.
                    if (shotX > playerX && shotX < playerX + 16 && shotY + 16 > playerY && shotY + 16 < playerY + 25) {
                        shotActive = false;
                        health -= 10;

                        for (int k = 0; k < 3; ++k) {
                            if (!effectActive[k]) {
                                effectActive[k] = true;
                                effectX[k] = shotX;
                                effectY[k] = shotY;
                                effectFrame[k] = 0;
                                break;
                            }
                        }
                    }
                default:
                    break;
            }

            // Leaving the screen frees the shot, which lets a boss fire again.
            if (shotY > GameCanvas.screenHeight + 16) {
                shotActive = false;
            }
        }

        // Bullets keep a world y. A bullet is fired at scrollY and then moves 12 per update while
        // scrollY drops 2. So scrollY - bulletY grows by 10 per update (12 once scrollY is held in
        // level 5), and the bullet climbs that many pixels on screen. A slot is freed once its
        // screen y falls below -25.
        for (int i = 0; i < 5; ++i) {
            // Inactive slots also pass through this check; their bulletY is overwritten the next
            // time the slot fires.
            if (scrollY - bulletY[i] > GameCanvas.screenHeight - liftOffset) {
                bulletActive[i] = false;
            } else {
                bulletY[i] -= 12;
            }
        }

        // 敌机移动与碰撞检测
        for (int e = 0; e < enemyCount; ++e) {
            // Only enemies within 16 pixels above or below the visible range move, shoot or
            // collide; enemies further off stay frozen at their world positions. Example: a world
            // y of 1808 with scrollY 1792 sits at screen y 16.
            if (canvas.enemyWorldY[e] - scrollY <= GameCanvas.screenHeight + 16 && canvas.enemyWorldY[e] - scrollY >= -16) {
                switch (canvas.enemyTypes[e]) {
                    case 12: // 小型敌机：横向追踪玩家
                    case 13:
                        // These enemies track only while more than 8 pixels below the top edge.
                        // Type 13 adds 16 to the target: with playerX 56 and the enemy at 60, 56 -
                        // 60 + 16 = 12 > 0, so it steps right until it rests at 72. Type 12 rests
                        // at playerX.
                        if (canvas.enemyWorldY[e] - scrollY > 8) {
                            if (playerX - canvas.enemyX[e] + (canvas.enemyTypes[e] - 12 << 4) > 0) {
                                canvas.enemyX[e] += 2;
                            } else if (playerX - canvas.enemyX[e] + (canvas.enemyTypes[e] - 12 << 4) < 0) {
                                canvas.enemyX[e] -= 2;
                            }
                            // Subtracting 2 from world y cancels the 2-pixel scroll, so the enemy
                            // keeps its screen height while it tracks.
                            canvas.enemyWorldY[e] -= 2;
                        }
                        break;
                    case 16: // 可承受多次命中的敌机
                        for (int j = 0; j < 5; ++j) {
                            if (bulletActive[j]) {
                                // Bullet screen y is the player-top line (screenHeight - 25 -
                                // liftOffset) minus the distance the world has scrolled since the
                                // bullet was fired.
                                int bulletScreenY = GameCanvas.screenHeight - 25 - (scrollY - bulletY[j]) - liftOffset;
                                int enemyY = canvas.enemyWorldY[e] - scrollY;
                                // The hit box is the enemy's full 16-pixel width and rows 2 to 14
                                // of its height.
                                if (bulletX[j] >= canvas.enemyX[e] && bulletX[j] <= canvas.enemyX[e] + 16 && bulletScreenY >= enemyY + 2 && bulletScreenY <= enemyY + 14) {
                                    // The search starts at pairStart and steps by 3, so it visits
                                    // only the type-16 groups. Hits left starts at 2 and counts 2
                                    // → 1 → 0; the third hit destroys the enemy and its type-22
                                    // partner for 100 points.
                                    for (int j2 = pairStart; j2 < 60; j2 += 3) {
                                        if (gridTable[j2] == e) {
                                            if (gridTable[j2 + 2] <= 0) {
                                                // Type 99 marks an enemy as destroyed: it matches no
                                                // case in this switch, and paintEnemies skips it.
                                                canvas.enemyTypes[gridTable[j2]] = 99;
                                                canvas.enemyTypes[gridTable[j2 + 1]] = 99;
                                                GameCanvas.score += 100;
                                            } else {
                                                --gridTable[j2 + 2];
                                            }
                                            break;
                                        }
                                    }

                                    // Each hit spends one bullet, and the break below stops a
                                    // second bullet from hitting this enemy in the same update.
                                    bulletActive[j] = false;

                                    for (int j3 = 0; j3 < 3; ++j3) {
                                        if (!effectActive[j3]) {
                                            effectActive[j3] = true;
                                            effectX[j3] = canvas.enemyX[e];
                                            effectY[j3] = enemyY;
                                            effectFrame[j3] = 0;
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                        break;

                    case 18: { // Boss 攻击・移动逻辑
                        // The boss acts only while more than 24 pixels below the top. From there
                        // it fires, tracks playerX exactly, and keeps its screen height the way
                        // types 12 and 13 do.
                        if (canvas.enemyWorldY[e] - scrollY > 24) {
                            if (!shotActive) {
                                shotActive = true;
                                shotX = canvas.enemyX[e] + 6;
                                // The shot starts at screen y 40, not at the boss's own y, and 6
                                // pixels right of the boss's left edge.
                                shotY = 40;
                                shotKind = 2;
                            }

                            if (playerX - canvas.enemyX[e] > 0) {
                                canvas.enemyX[e] += 2;
                            } else if (playerX - canvas.enemyX[e] < 0) {
                                canvas.enemyX[e] -= 2;
                            }
                            canvas.enemyWorldY[e] -= 2;
                        }

                        int enemyY = canvas.enemyWorldY[e] - scrollY;
                        int playerY = GameCanvas.screenHeight - GameCanvas.images[3].getHeight() - liftOffset;
                        // Ramming test: a 32×32 boss box against the player's 16×24 box. It runs
                        // on every update while the two overlap.
                        if (playerX + 16 >= canvas.enemyX[e] && playerX <= canvas.enemyX[e] + 32 && enemyY + 32 > playerY && enemyY < playerY + 24) {
                            for (int j = 0; j < 3; ++j) {
                                if (!effectActive[j]) {
                                    effectActive[j] = true;
                                    effectX[j] = canvas.enemyX[e];
                                    effectY[j] = enemyY;
                                    effectFrame[j] = 0;
                                    break;
                                }
                            }

                            // 撞击 Boss：销毁整组敌机
                            for (int k = 0; k < 60; k += 4) {
                                // The type-18 groups come first and are four bytes each, so
                                // stepping by 4 from 0 reaches the boss's group.
                                if (gridTable[k] == e) {
                                    canvas.enemyTypes[gridTable[k]] = 99;
                                    canvas.enemyTypes[gridTable[k + 1]] = 99;
                                    canvas.enemyTypes[gridTable[k + 2]] = 99;
                                    break;
                                }
                            }

                            // Ramming costs 40 health. The whole group is marked destroyed, so
                            // later updates skip it.
                            health -= 40;
                        }

                        for (int j = 0; j < 5; ++j) {
                            if (bulletActive[j]) {
                                int bulletScreenY = GameCanvas.screenHeight - 25 - (scrollY - bulletY[j]) - liftOffset;
                                int targetY = canvas.enemyWorldY[e] - scrollY;
                                // Bullet hits use a 12×12 box inside the boss's top-left 16
                                // pixels, which is much smaller than the 32-pixel ram box.
                                if (bulletX[j] >= canvas.enemyX[e] + 2 && bulletX[j] <= canvas.enemyX[e] + 14 && bulletScreenY >= targetY + 2 && bulletScreenY <= targetY + 14) {
                                    for (int l = 0; l < 60; l += 4) {
                                        if (gridTable[l] == e) {
                                            // Hits left starts at 3, so three hits count it down
                                            // and the fourth destroys the boss and both partners
                                            // for 100 points. The partners need no hits of their
                                            // own.
                                            if (gridTable[l + 3] <= 0) {
                                                canvas.enemyTypes[gridTable[l]] = 99;
                                                canvas.enemyTypes[gridTable[l + 1]] = 99;
                                                canvas.enemyTypes[gridTable[l + 2]] = 99;
                                                GameCanvas.score += 100;
                                            } else {
                                                --gridTable[l + 3];
                                            }
                                            break;
                                        }
                                    }

                                    bulletActive[j] = false;

                                    for (int j4 = 0; j4 < 3; ++j4) {
                                        if (!effectActive[j4]) {
                                            effectActive[j4] = true;
                                            effectX[j4] = canvas.enemyX[e];
                                            effectY[j4] = targetY;
                                            effectFrame[j4] = 0;
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 19: {
                        // World y rises by 3 while scrollY drops by 2, so the enemy's screen y
                        // grows by 5 per update.
                        canvas.enemyWorldY[e] += 3;
                        // It closes one twelfth of the x gap, rounded toward zero: at x 80 with
                        // playerX 56 it moves 24 / 12 = 2 to 78. A gap under 12 leaves x
                        // unchanged.
                        canvas.enemyX[e] -= (canvas.enemyX[e] - playerX) / 12;
                        int enemyY = canvas.enemyWorldY[e] - scrollY;
                        int playerY = GameCanvas.screenHeight - GameCanvas.images[3].getHeight() - liftOffset;
                        if (playerX + 16 >= canvas.enemyX[e] + 2 && playerX <= canvas.enemyX[e] + 14 && enemyY + 12 > playerY && enemyY < playerY + 24) {
                            for (int j = 0; j < 3; ++j) {
                                if (!effectActive[j]) {
                                    effectActive[j] = true;
                                    effectX[j] = canvas.enemyX[e];
                                    effectY[j] = enemyY;
                                    effectFrame[j] = 0;
                                    break;
                                }
                            }
                            // A collision destroys it at once and costs 10 health, with no score.
                            canvas.enemyTypes[e] = 99;
                            health -= 10;
                        }

                        for (int j = 0; j < 5; ++j) {
                            if (bulletActive[j]) {
                                int bulletScreenY = GameCanvas.screenHeight - 25 - (scrollY - bulletY[j]) - liftOffset;
                                int targetY = canvas.enemyWorldY[e] - scrollY;
                                if (bulletX[j] >= canvas.enemyX[e] + 2 && bulletX[j] <= canvas.enemyX[e] + 14 && bulletScreenY >= targetY + 2 && bulletScreenY <= targetY + 14) {
                                    // A single bullet hit destroys it for 100 points.
                                    canvas.enemyTypes[e] = 99;
                                    GameCanvas.score += 100;
                                    bulletActive[j] = false;

                                    for (int l = 0; l < 3; ++l) {
                                        if (!effectActive[l]) {
                                            effectActive[l] = true;
                                            effectX[l] = canvas.enemyX[e];
                                            effectY[l] = targetY;
                                            effectFrame[l] = 0;
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        // 处理按键逻辑
        switch (GameCanvas.pressedKey) {
            // Only keys 1 and 10 are cleared here. The others keep moving the player on every
            // update for as long as pressedKey holds them.
            case 1:
                fireBullet();
                GameCanvas.pressedKey = 0;
                break;
            case 2:
                // Keys 2 and 8 raise and lower the player in steps of 4. Raising continues while
                // liftOffset is below screenHeight - 28.
                if (liftOffset < GameCanvas.screenHeight - 28) {
                    liftOffset += 4;
                }
                break;
            case 4:
                // From the start x of 56, steps of 4 keep playerX on multiples of 4, so the > 0
                // check stops it exactly at 0.
                if (playerX > 0) {
                    playerX -= 4;
                }
                break;
            case 6:
                if (playerX < GameCanvas.screenWidth - 16) {
                    playerX += 4;
                }
                break;
            case 8:
                if (liftOffset > 0) {
                    liftOffset -= 4;
                }
                break;
            case 10:
                // Setting restoring makes enterState and exitState do nothing. This update returns
                // 3 straight away, skipping the final -1.
                GameCanvas.restoring = true;
                GameCanvas.pressedKey = 0;
                return 3;
            default:
                break;
        }
        return -1;
    }

    // ====== 发射子弹 ======
    private void fireBullet() {
        // Takes the first free of five slots; with all five in flight, the shot is dropped. The x
        // is the player's x + 7, and the world y is the current scrollY, which puts the bullet on
        // the player-top line on screen.
        for (int j = 0; j < 5; ++j) {
            if (!bulletActive[j]) {
                bulletActive[j] = true;
                bulletX[j] = playerX + 7;
                bulletY[j] = scrollY;
                break;
            }
        }
    }

    private void paintGame(Graphics g) {
        // Later layers draw over earlier ones: background, items, enemies, player, bullets,
        // effects, health bar, then the two corner labels.
        paintBackground(g);
        paintItems(g);
        paintEnemies(g);
        paintPlayer(g);
        paintBullets(g);
        paintEffects(g);
        paintHealthBar(g);
        // Each layer leaves its own clip set, so the clip is reset to the full screen before the
        // text is drawn.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setFont(GameCanvas.currentFont);
        g.drawString(GameCanvas.texts[10], 0, GameCanvas.screenHeight - GameCanvas.currentFont.getHeight(), Graphics.LEFT | Graphics.TOP);
        // texts[12] is right-aligned by subtracting its width from screenWidth.
        g.drawString(GameCanvas.texts[12], GameCanvas.screenWidth - GameCanvas.currentFont.stringWidth(GameCanvas.texts[12]), GameCanvas.screenHeight - GameCanvas.currentFont.getHeight(), Graphics.LEFT | Graphics.TOP);
    }

    // ====== 血条渲染 ======
    private void paintHealthBar(Graphics g) {
        // The bar is 100 pixels wide and centred: with screenWidth 176, it starts at (176 - 100)
        // >> 1 = 38. It has a yellow backing, a red fill as wide as health, and a black outline.
        g.setClip(GameCanvas.screenWidth - 100 >> 1, 5, 100, 6);
        g.setColor(255, 255, 0);
        g.fillRect(GameCanvas.screenWidth - 100 >> 1, 5, 100, 6);
        g.setColor(255, 0, 0);
        // At 60 health, the red part is 60 pixels wide; the clip keeps any width over 100 inside
        // the bar.
        g.fillRect(GameCanvas.screenWidth - 100 >> 1, 5, health, 6);
        g.setColor(0, 0, 0);
        g.drawRect(GameCanvas.screenWidth - 100 >> 1, 5, 99, 5);
    }

    // ========== 特效渲染 ==========
    private void paintEffects(Graphics g) {
        // Six 24×24 frames sit in a sheet three columns wide, so frame 4 shows column 1, row 1.
        // The frame advances once per paint and the slot frees after frame 5, so an explosion
        // lasts six paints.
        for (int j = 0; j < 3; ++j) {
            if (!effectActive[j]) {
                continue;
            }
            g.setClip(effectX[j], effectY[j], 24, 24);
            g.drawImage(GameCanvas.images[8], effectX[j] - effectFrame[j] % 3 * 24, effectY[j] - effectFrame[j] / 3 * 24, Graphics.LEFT | Graphics.TOP);
            ++effectFrame[j];
            if (effectFrame[j] >= 6) {
                effectActive[j] = false;
            }
        }
    }

    private void paintBackground(Graphics g) {
        for (int i = 0; i < 15; ++i) {
            for (int j = 0; j < 11; ++j) {
                // Draws an 11 × 15 grid of 16-pixel tiles, shifted down as scrollY drops: at
                // scrollY 1790, 1790 % 16 = 14, so the first row sits at y -30.
                g.drawImage(GameCanvas.images[9], j << 4, (i << 4) - 16 - scrollY % 16, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    private void paintBullets(Graphics g) {
        for (int j = 0; j < 5; ++j) {
            if (bulletActive[j]) {
                // Each bullet is drawn through a 4×4 clip, and the sheet offset picks its frame by
                // walkFrame at 4 pixels per step.
                g.setClip(bulletX[j], GameCanvas.screenHeight - 25 - (scrollY - bulletY[j]) - liftOffset, 4, 4);
                g.drawImage(GameCanvas.images[6], bulletX[j] - 17 - walkFrame * 4, GameCanvas.screenHeight - 25 - (scrollY - bulletY[j]) - 23 - liftOffset, Graphics.LEFT | Graphics.TOP);
            }
        }

        int j;
        if (shotActive) {
            switch (shotKind) {
                case 2:
                    // The boss shot shows through a 5×16 clip, with the sheet shifted 3 pixels
                    // left.
                    g.setClip(shotX, shotY, 5, 16);
                    g.drawImage(GameCanvas.images[6], shotX - 3, shotY, Graphics.LEFT | Graphics.TOP);
                    break;
            }
        }

        if (waveMode) {
            for (j = 0; j < 5; ++j) {
                int dx = waveTargetX[j] - waveStartX[j];
                if (waveActive[j]) {
                    // Wave shots are drawn at the same interpolated x as in updateGame, through an
                    // 8×12 clip.
                    g.setClip(waveStartX[j] + dx * waveStep[j] / 16, waveY[j], 8, 12);
                    g.drawImage(GameCanvas.images[6], waveStartX[j] + dx * waveStep[j] / 16 - 47, waveY[j] - 15, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    private void paintItems(Graphics g) {
        for (int j = 0; j < itemCount; ++j) {
            if (canvas.itemWorldY[j] - scrollY <= GameCanvas.screenHeight + 16 && canvas.itemWorldY[j] - scrollY >= -16) {
                int x = canvas.itemX[j];
                int y = canvas.itemWorldY[j] - scrollY;
                // Items use a sheet 12 tiles wide with 16-pixel tiles: tile 25 is column 1, row 2,
                // which gives sheet offset (16, 32).
                int sx = canvas.itemTiles[j] % 12 << 4;
                int sy = canvas.itemTiles[j] / 12 << 4;
                g.setClip(x, y, 16, 16);
                g.drawImage(GameCanvas.images[11], x - sx, y - sy, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    private void paintEnemies(Graphics g) {
        for (int j = 0; j < enemyCount; ++j) {
            // Enemies use a sheet 6 tiles wide, so type 18 maps to column 0, row 3; enemies marked
            // with type 99 are skipped.
            if (canvas.enemyWorldY[j] - scrollY <= GameCanvas.screenHeight + 16 && canvas.enemyWorldY[j] - scrollY >= -16 && canvas.enemyTypes[j] != 99) {
                int x = canvas.enemyX[j];
                int y = canvas.enemyWorldY[j] - scrollY;
                int sx = canvas.enemyTypes[j] % 6 << 4;
                int sy = canvas.enemyTypes[j] / 6 << 4;
                g.setClip(x, y, 16, 16);
                g.drawImage(GameCanvas.images[7], x - sx, y - sy, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    // ====== 玩家渲染 paintPlayer ======
    // 玩家飞机根据 walkFrame 切换两帧动画
    private void paintPlayer(Graphics g) {
        // walkFrame 1 shifts the sheet by 72 pixels and widens the clip from 16 to 21.
        g.setClip(playerX, GameCanvas.screenHeight - GameCanvas.images[3].getHeight() - liftOffset, 16 + walkFrame * 5, 25);
        g.drawImage(GameCanvas.images[3], playerX - walkFrame * 72, GameCanvas.screenHeight - GameCanvas.images[3].getHeight() - liftOffset, Graphics.LEFT | Graphics.TOP);
    }

    private void tickGame() {
        // Key 3 opens the menu (state 59) and key 5 toggles walkFrame; both keys are cleared.
        switch (GameCanvas.pressedKey) {
            case 3:
                nextState = 59;
                GameCanvas.pressedKey = 0;
                break;
            case 5:
                if (walkFrame == 0) {
                    walkFrame = 1;
                } else {
                    walkFrame = 0;
                }
                GameCanvas.pressedKey = 0;
            default:
                break;
        }
    }

    private void lateGame() {
    }

    private void enterLose() {
    }

    private void exitLose() {
    }

    /**
     * Any key makes this return 3 to the caller; no nextState is set here.
     */
    private int updateLose() {
        if (GameCanvas.pressedKey > 0) {
            return 3;
        } else {
            return -1;
        }
    }

    private void paintLose(Graphics g) {
        paintBackground(g);
        g.setColor(255, 255, 255);
        g.drawString("游戏失败", GameCanvas.screenWidth - 64 >> 1, 30, Graphics.LEFT | Graphics.TOP);
    }

    private void tickLose() {
    }

    private void lateLose() {
    }

    private void enterWin() {
    }

    private void exitWin() {
    }

    /**
     * Same as updateLose: any key returns 3, and nothing else changes.
     */
    private int updateWin() {
        if (GameCanvas.pressedKey > 0) {
            return 3;
        } else {
            return -1;
        }
    }

    private void paintWin(Graphics g) {
        paintBackground(g);
        g.setColor(255, 255, 255);
        g.drawString("游戏结束", GameCanvas.screenWidth - 64 >> 1, 30, Graphics.LEFT | Graphics.TOP);
    }

    private void tickWin() {
    }

    private void lateWin() {
    }

    private void enterLostLife() {
        // Lives drop on entry, so tickLostLife sees the new count: 0 lives becomes -1, which leads
        // to state 52.
        GameCanvas.lives--;
    }

    private void exitLostLife() {
    }

    private int updateLostLife() {
        return -1;
    }

    private void paintLostLife(Graphics g) {
        g.setColor(0, 0, 0);
        g.drawString("STATE_LOSTLIFE", 10, 10, Graphics.LEFT | Graphics.TOP);
    }

    private void tickLostLife() {
        // Any key leaves this state: to 52 when lives are below 0, otherwise back to 51 with the
        // play fields as they were.
        if (GameCanvas.pressedKey != 0) {
            if (GameCanvas.lives < 0) {
                nextState = 52;
            } else {
                nextState = 51;
            }
        }
    }

    private void lateLostLife() {
    }

    private void advanceLevel() {
        ++GameCanvas.level;
    }

    private void exitLevelPass() {
    }

    private int updateLevelPass() {
        return -1;
    }

    private void paintLevelPass(Graphics g) {
        paintBackground(g);
        g.setColor(255, 255, 255);
        g.drawString("顺利过关", GameCanvas.screenWidth - 64 >> 1, 30, Graphics.LEFT | Graphics.TOP);
    }

    private void tickLevelPass() {
        if (GameCanvas.pressedKey != 0) {
            // Entering 55 already raised level, so passing level 5 gives level 6 and the win state.
            // Otherwise state 50 loads the next pair of streams.
            if (GameCanvas.level > 5) {
                nextState = 53;
            } else {
                nextState = 50;
            }
        }
    }

    private void lateLevelPass() {
    }

    private void enterPause() {
    }

    private void exitPause() {
    }

    private int updatePause() {
        return -1;
    }

    private void paintPause(Graphics g) {
        g.setColor(0, 0, 0);
        g.drawString("STATE_PAUSE", 10, 10, Graphics.LEFT | Graphics.TOP);
    }

    private void tickPause() {
        // Only key 5 resumes play; any other key leaves the pause screen up.
        if (GameCanvas.pressedKey == 5) {
            nextState = 51;
        }
    }

    private void latePause() {
    }

    private void enterMessage() {
        // enterState has already reset frameTimer, so this repeats the reset.
        GameCanvas.frameTimer = 0;
    }

    private void exitMessage() {
    }

    private int updateMessage() {
        // Waits until frameTimer passes 10 after entry. menuChoice 0 resumes play with result 5,
        // and 1 returns 3; any other value keeps waiting.
        if (GameCanvas.frameTimer > 10) {
            if (menuChoice == 0) {
                nextState = 51;
                return 5;
            }
            if (menuChoice == 1) {
                returnToMenu();
                return 3;
            }
        }
        return -1;
    }

    // ====== 消息框渲染 paintMessage ======
    private void paintMessage(Graphics g) {
        // The box is three lines tall and centred vertically: with screenHeight 208 and a 16-pixel
        // line, its top is (208 - 48) >> 1 = 80. The text is centred inside it.
        String text = GameCanvas.texts[11] + "...";
        g.setFont(GameCanvas.currentFont);
        g.setColor(255, 255, 255);
        g.fillRect(10, GameCanvas.screenHeight - GameCanvas.currentFont.getHeight() * 3 >> 1, GameCanvas.screenWidth - 20, GameCanvas.currentFont.getHeight() * 3);
        g.setColor(0, 0, 0);
        g.drawRect(10, GameCanvas.screenHeight - GameCanvas.currentFont.getHeight() * 3 >> 1, GameCanvas.screenWidth - 20, GameCanvas.currentFont.getHeight() * 3);
        g.drawString(text, GameCanvas.screenWidth - GameCanvas.currentFont.stringWidth(text) >> 1, GameCanvas.screenHeight - GameCanvas.currentFont.getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
    }

    private void tickMessage() {
    }

    private void lateMessage() {
    }

    private void enterMenu() {
        // The cursor starts on index 1, the first of the two entries shown.
        menuCursor = 1;
        menuCount = 2;
    }

    private int updateMenu() {
        switch (GameCanvas.pressedKey) {
            // Key 1 picks the highlighted entry: index 0 goes through the message state, index 1
            // returns 3, and index 2 resumes play with 5.
            case 1:
                GameCanvas.pressedKey = 0;
                switch (menuCursor) {
                    case 0:
                        menuChoice = 1;
                        nextState = 57;
                        return 5;
                    case 1:
                        returnToMenu();
                        return 3;
                    case 2:
                        nextState = 51;
                        return 5;
                }
                break;
            // Key 3 closes the menu and resumes play.
            case 3:
                GameCanvas.pressedKey = 0;
                nextState = 51;
                return 5;
            case 4:
                GameCanvas.pressedKey = 0;
                // With menuCount 2, the lower bound is 3 - 2 = 1, so the cursor stays within 1..2.
                if (menuCursor > 3 - menuCount) {
                    menuCursor--;
                }
                break;
            case 6:
                // Key 6 moves right, up to 2, then falls through to default, which does nothing.
                GameCanvas.pressedKey = 0;
                if (menuCursor < 2) {
                    ++menuCursor;
                }
            default:
                break;
        }
        return -1;
    }

    private void paintMenu(Graphics g) {
        int totalWidth = 0;
        int j = 3 - menuCount;
        while (j < 3) {
            totalWidth += GameCanvas.currentFont.stringWidth(GameCanvas.texts[11 + j]);
            ++j;
        }
        // The spare width is split into menuCount + 1 equal gaps: screenWidth 176 with two
        // 40-pixel labels gives a gap of (176 - 80) / 3 = 32, placing the labels at x 32 and 104.
        int gap = (GameCanvas.screenWidth - totalWidth) / (menuCount + 1);
        g.setColor(255, 255, 255);
        // The box is inset by half a gap on each side.
        g.fillRect(gap >> 1, GameCanvas.screenHeight - GameCanvas.currentFont.getHeight() * 3 >> 1, GameCanvas.screenWidth - gap, GameCanvas.currentFont.getHeight() * 3);
        g.setColor(0, 0, 0);
        g.drawRect(gap >> 1, GameCanvas.screenHeight - GameCanvas.currentFont.getHeight() * 3 >> 1, GameCanvas.screenWidth - gap, GameCanvas.currentFont.getHeight() * 3);
        int x = gap;
        // The highlighted label's x adds up every label width and gap before it; cursor 2 gives 32
        // + 32 + 40 = 104.
        for (j = 3 - menuCount; j < menuCursor; ++j) {
            x = x + gap + GameCanvas.currentFont.stringWidth(GameCanvas.texts[11 + j]);
        }
        g.setColor(0, 0, 0);
        int i = gap;
        g.setFont(GameCanvas.currentFont);
        for (j = 3 - menuCount; j < 3; ++j) {
            g.setColor(0, 0, 0);
            g.drawString(GameCanvas.texts[11 + j], i, GameCanvas.screenHeight - GameCanvas.currentFont.getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
            i = i + gap + GameCanvas.currentFont.stringWidth(GameCanvas.texts[11 + j]);
        }
        // The highlighted entry is redrawn in white over a black box that is 2 pixels larger on
        // every side.
        g.fillRect(x - 2, (GameCanvas.screenHeight - GameCanvas.currentFont.getHeight() >> 1) - 2, GameCanvas.currentFont.stringWidth(GameCanvas.texts[11 + menuCursor]) + 4, GameCanvas.currentFont.getHeight() + 4);
        g.setColor(255, 255, 255);
        g.drawString(GameCanvas.texts[11 + menuCursor], x, GameCanvas.screenHeight - GameCanvas.currentFont.getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
    }

    private void tickMenu() {
    }

    private void lateMenu() {
    }

    public final int randomIndex(int bound) {
        // nextInt() % bound lies in -(bound - 1)..bound - 1, so the absolute value lies in
        // 0..bound - 1; for a bound of 5, -4 becomes 4.
        return Math.abs(GameCanvas.random.nextInt() % bound);
    }
}
