/*
 * Runs the fruit board: onShow fills a 7-row by 8-column grid of cell sprites with random fruit
 * images, and handlePointer turns row, column and arrow button presses into slide or swap moves.
 * Each move sets a state that updateLogic advances frame by frame. Cell sprites keep fixed home
 * cells, so every animation ends by snapping them home and trading images, then calls
 * checkBoardState. That method runs findMatches, which marks matched groups and fills fallTop and
 * fallQueue for the flash and fall states that follow. movingCells, swapPartners and the scratch
 * points are shared between the input handler, the update loop and the draw callback handle.
 */
package com.dorrenix.smartbunny.digin;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.Window;
import com.dorrenix.smartbunny._gamebase.GameCanvasPage;
import com.dorrenix.smartbunny._gamebase.GenericApp;
import com.dorrenix.smartbunny._gamebase.Point2D;
import com.dorrenix.smartbunny._gamebase.TextScroller;

import java.util.Vector;

import unnamed.AnimatedImage;
import unnamed.MathUtil;
import unnamed.NamedMemoryBlock;
import unnamed.PixelImage;
import unnamed.Scene;
import unnamed.SceneManager;
import unnamed.Sprite;
import unnamed.WidgetListener;

/**
 * Board scene for the fruit match game. A selected row or column can be shifted
 * by one cell or swapped with another row or column; connected groups of three or
 * more matching fruits disappear and new fruits fall in to replace them.
 */
public final class FruitScene extends GameCanvasPage implements WidgetListener {

    /**
     * Values for the update loop; input is taken only in STATE_IDLE. A cell sprite's own state
     * field reuses STATE_IDLE as "unmarked", and findMatches sets it to 1 for cells in a group
     * being cleared.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_SLIDE = 1;
    private static final int STATE_SWAP = 2;
    private static final int STATE_PENALTY_DELAY = 3;
    private static final int STATE_MATCH_FLASH = 4;
    private static final int STATE_FALL = 5;

    /**
     * Cells are square: their side is board.width / NUM_COLS, and rows use that same side.
     */
    private static final int NUM_COLS = 8;
    private static final int NUM_ROWS = 7;
    /**
     * Each slide or swap counts as one move; checkBoardState ends the game when moveCount equals
     * this.
     */
    private static final int MAX_MOVES = 25;

    /**
     * DIR values index arrows, in the same order as the "L", "R", "U", "D" suffixes in onShow.
     */
    private static final int DIR_LEFT = 0;
    private static final int DIR_RIGHT = 1;
    private static final int DIR_UP = 2;
    private static final int DIR_DOWN = 3;
    /**
     * AXIS values index the second dimension of lanes and record whether the selected button is a
     * row or a column.
     */
    private static final int AXIS_ROW = 0;
    private static final int AXIS_COL = 1;

    private int moveCount;
    private int state;
    /**
     * Set by an arrow press; handle reads it to choose which board edge the leading cell wraps
     * onto.
     */
    private int swapDir;
    /**
     * Set from the last pressed row or column button; setHighlight and setArrows lay out by it.
     */
    private int swapAxis;
    /**
     * Per column, the lowest row still to be filled during a fall, or -1 when the column needs
     * nothing.
     */
    private int[] fallTop = new int[NUM_COLS];
    /**
     * Seconds left before the penalty state ends.
     */
    private float delay;
    /**
     * Seconds left for the blinking of matched cells.
     */
    private float flashTimer;
    /**
     * Scratch point filled by positionSprite with the decoded row in x and column in y.
     */
    private Point2D cellIdx;
    private Point2D tmpPt;
    private Point2D target;
    /**
     * Per-frame step that moveToward writes and shiftSprite applies.
     */
    private Point2D offset;
    private TextScroller pointsText;
    private Vector fruitStore;
    private Vector fruits;
    /**
     * During a slide, the whole lane with the cell that leaves the board first; during a swap, one
     * sprite from each cell pair.
     */
    private Vector movingCells;
    /**
     * Parallel to movingCells during a swap: element i is the sprite that trades places with
     * movingCells element i.
     */
    private Vector swapPartners;
    /**
     * Per column, the sprites whose images drop down, bottom one first; refilled cells are added
     * above them.
     */
    private Vector[] fallQueue = new Vector[NUM_COLS];
    /**
     * Indexed [row][col]; the sprite in each slot never changes after onShow, only its images do.
     */
    private Sprite[][] grid = new Sprite[NUM_ROWS][NUM_COLS];
    private Sprite[] arrows = new Sprite[4];
    /**
     * lanes[0][axis] marks the first selected lane and lanes[1][axis] marks the lane it swaps
     * with.
     */
    private Sprite[][] lanes = new Sprite[2][2];
    private Sprite score;
    private Sprite movesLabel;
    private Sprite board;
    private Sprite sceneMask;
    /**
     * The currently selected row or column button, or null when none is selected.
     */
    private Sprite selected;
    /**
     * Marker on the selected lane.
     */
    private Sprite highlightH;
    /**
     * Marker on the second lane of a swap; it is shown only while the swap animates.
     */
    private Sprite highlightV;

    public FruitScene(GenericApp app) {
        super(app);
    }

    /**
     * Creates the scratch points and vectors that onShow and the update loop reuse.
     */
    public final void onOpen() {
        super.onOpen();
        // Not in the constructor: it runs in preCreate, before GenericApp's field initialisers.
        app.maxTrialAction = 10;
        animator.sampleIntervalMs = 1000;
        cellIdx = new Point2D();
        tmpPt = new Point2D();
        target = new Point2D();
        offset = new Point2D();
        fruitStore = new Vector();
        fruits = new Vector();
        movingCells = new Vector();
        swapPartners = new Vector();
        for (int i = 0; i < NUM_COLS; ++i) {
            fallQueue[i] = new Vector();
        }
    }

    public final void onShow() {
        super.onShow();
        String name = getPageName();
        // Board setup runs only for a page whose name contains "GameCanvas.txt"; any other page
        // just gets the base behaviour.
        if (name.indexOf("GameCanvas.txt") != -1) {
            Sprite sp;
            state = STATE_IDLE;
            selected = null;
            fruitStore.removeAllElements();
            fruits.removeAllElements();
            gamePanel = (Scene) findScene("sceneGame");
            helpPanel = (Scene) findScene("sceneHelp");
            messagePanel = (Scene) findScene("sceneMessageBox");
            gamePanel.listener = this;
            messagePanel.sceneListener = this;
            gamePanel.focusListener = this;
            gamePanel.viewport = this;
            messagePanel.viewport = this;
            helpPanel.viewport = this;
            helpLayout = Application.checkResourceExistence(app.guiBase, "focus_line.png") ? resources.loadImage(app.guiBase, "focus_line.png", false) : null;
            quitLayout = Application.checkResourceExistence(app.guiBase, "focus_outline.png") ? resources.loadImage(app.guiBase, "focus_outline.png", false) : null;
            gameOverLayout = Application.checkResourceExistence(app.guiBase, "focus_menu.png") ? resources.loadImage(app.guiBase, "focus_menu.png", false) : null;
            board = gamePanel.findChart("sptBoard");
            sceneMask = gamePanel.findChart("sptSceneMask");
            score = gamePanel.findChart("txtScore");
            movesLabel = gamePanel.findChart("txtAction");
            pointsText = new TextScroller(gamePanel.findChart("sptFlyable"));
            // load all possible fruits and randomly choose 11
            AnimatedImage img;
            // Loads 23 fruit images, then draws 11 distinct ones; removing each pick from
            // fruitStore keeps any image from being chosen twice.
            for (int i = 0; i < 23; ++i) {
                img = loadAnimatedImage("fruit_" + i);
                fruitStore.addElement(img);
            }
            for (int i = 0; i < 11; ++i) {
                int index = MathUtil.randomInt(0, fruitStore.size() - 1);
                img = (AnimatedImage) fruitStore.elementAt(index);
                fruits.addElement(img);
                fruitStore.removeElement(img);
            }
            int w = board.width / NUM_COLS;
            Point2D pt = new Point2D();
            for (int i = 0; i < NUM_ROWS; ++i) {
                for (int j = 0; j < NUM_COLS; ++j) {
                    Sprite ms;
                    // (i << 3) + j equals i * 8 + j only because NUM_COLS is 8, so row 2, col 5
                    // uses sptObj21.
                    ms = findGameSprite("sptObj" + ((i << 3) + j));
                    int index = MathUtil.randomInt(0, fruits.size() - 1);
                    img = (AnimatedImage) fruits.elementAt(index);
                    cellToPosition(i, j, pt);
                    ms.setImages(img, img, null);
                    ms.setSize(w, w);
                    ms.setPosition(pt.x, pt.y);
                    ms.tag = new Integer((i << 16) | j);
                    grid[i][j] = ms;
                }
            }
            for (int i = 0; i < NUM_ROWS; ++i) {
                sp = findGameSprite("btnRow" + i);
                // Centres each row button on its row. For example, a 60-pixel cell and a 40-pixel
                // button put the button 10 pixels below the cell's top.
                sp.y = grid[i][0].y + ((w - sp.height) >> 1);
            }
            for (int i = 0; i < NUM_COLS; ++i) {
                sp = findGameSprite("btnCol" + i);
                sp.x = grid[0][i].x + ((w - sp.width) >> 1);
            }
            String[] ds = { // directions
                "L", "R", "U", "D"
            };
            for (int i = 0; i < 4; ++i) {
                name = "btnArrow" + ds[i];
                arrows[i] = findGameSprite(name);
            }
            for (int i = 0; i < 2; ++i) {
                name = "sptHighlightH" + i;
                lanes[i][AXIS_ROW] = findGameSprite(name);
                name = "sptHighlightV" + i;
                lanes[i][AXIS_COL] = findGameSprite(name);
            }
            // The score starts at 10; every move that matches nothing costs one point, and
            // reaching 0 loses.
            moveCount = 0;
            app.playTime = 0.0f;
            app.score = 10;
            gameRunning = true;
            updateScoreText();
            updateMovesText();
            SceneManager.start(this);
            // Clears any groups that the random fill produced, and scores them. The state is still
            // IDLE, so no "unmatch" sound plays.
            findMatches();
        }
    }

    public final void exitScene() {
        String name = getPageName();
        name.indexOf("GameCanvas.txt");
    }

    /**
     * Handles a press on the focused chart. An arrow press starts a slide of the selected lane,
     * and a second lane button on the same axis starts a swap. A second lane button on the other
     * axis, or a second press of the same button, changes or clears the selection.
     */
    public final void handlePointer(Window wnd, int pid, int x, int y) {
        Sprite ms;
        String name = (ms = getFocusedChart()).name.toString();
        // Presses that arrive while an animation runs are dropped.
        if (state != STATE_IDLE) {
            return;
        }
        if (name.indexOf("btnArrow") != -1) {
            ++moveCount;
            app.updateActionCounter();
            updateMovesText();
            state = STATE_SLIDE;
            // Button names carry a single-digit index at position 6, as in "btnRow3" or "btnCol5",
            // and the arrow letter at position 8 of "btnArrowL".
            int index = selected.name.charAt(6) - '0';
            int dir = name.charAt(8);
            switch (dir) {
                case 'L':
                    swapDir = DIR_LEFT;
                    // The first element added is the leading cell, which leaves the board: column
                    // 0 for left, column 7 for right, row 0 for up, row 6 for down.
                    for (int i = 0; i < NUM_COLS; ++i) {
                        movingCells.addElement(grid[index][i]);
                    }
                    break;
                case 'R':
                    swapDir = DIR_RIGHT;
                    for (int i = NUM_COLS - 1; i >= 0; --i) {
                        movingCells.addElement(grid[index][i]);
                    }
                    break;
                case 'U':
                    swapDir = DIR_UP;
                    for (int i = 0; i < NUM_ROWS; ++i) {
                        movingCells.addElement(grid[i][index]);
                    }
                    break;
                default:
                    swapDir = DIR_DOWN;
                    for (int i = NUM_ROWS - 1; i >= 0; --i) {
                        movingCells.addElement(grid[i][index]);
                    }
                    break;
            }
            // Input stays disabled until checkBoardState reaches its idle branch, which sets
            // enabled back to true and calls closeMessage.
            super.enabled = false;
            setMessageVisible(true);
        } else if (name.indexOf("btnRow") != -1 || name.indexOf("btnCol") != -1) {
            // Position 3 is 'R' for "btnRow…" and 'C' for "btnCol…".
            swapAxis = name.charAt(3) == 'R' ? AXIS_ROW : AXIS_COL;
            if (selected == null) {
                selected = ms;
                highlightH = lanes[0][swapAxis];
                setHighlight(highlightH, selected);
            } else if (ms == selected) {
                selected = null;
                setHighlight(highlightH, selected);
            } else {
                // Two buttons of the same kind mean a swap. A button of the other kind only moves
                // the selection marker to that lane.
                if (name.charAt(3) == selected.name.charAt(3)) {
                    ++moveCount;
                    app.updateActionCounter();
                    updateMovesText();
                    state = STATE_SWAP;
                    int index0, index1;
                    index0 = selected.name.charAt(6) - '0';
                    index1 = name.charAt(6) - '0';
                    if (swapAxis == AXIS_ROW) {
                        for (int i = 0; i < NUM_COLS; ++i) {
                            swapSprites(grid[index0][i], grid[index1][i]);
                        }
                    } else {
                        for (int i = 0; i < NUM_ROWS; ++i) {
                            swapSprites(grid[i][index0], grid[i][index1]);
                        }
                    }
                    highlightV = lanes[1][swapAxis];
                    setHighlight(highlightV, ms);
                    super.enabled = false;
                    setMessageVisible(true);
                } else {
                    setHighlight(highlightH, null);
                    highlightH = lanes[0][swapAxis];
                    setHighlight(highlightH, ms);
                }
                // After a swap, selected now points at the second lane; the swap's end in
                // updateLogic clears it.
                selected.state = STATE_IDLE;
                selected = ms;
            }
            setArrows(selected);
        } else {
            super.handlePointer(wnd, pid, x, y);
        }
    }

    /**
     * Advances the current animation state once per frame by td seconds. Each animation ends
     * either in checkBoardState or in the next state.
     */
    public final void updateLogic(float td) {
        if (!gameRunning) {
            return;
        }
        // key 70 ('F') toggles the FPS overlay
        int key = pendingKey;
        pendingKey = 0;
        switch (key) {
            case 70:
                showFps = !showFps;
                break;
            default:
                break;
        }
        Sprite ms;
        switch (state) {
            case STATE_SLIDE:
                // The slide moves the second cell toward the home of the first and shifts the
                // whole lane by the same step, so the lane travels one cell width.
                ms = (Sprite) movingCells.elementAt(1);
                positionSprite((Sprite) movingCells.elementAt(0), target);
                moveToward(ms, target, td, 0.1f, offset);
                // When this step would land exactly on the target, every cell is snapped home
                // instead of being shifted.
                if (ms.x + offset.x == target.x && ms.y + offset.y == target.y) {
                    for (int i = 0; i < movingCells.size(); ++i) {
                        ms = (Sprite) movingCells.elementAt(i);
                        positionSprite(ms, tmpPt);
                        ms.setPosition(tmpPt.x, tmpPt.y);
                        if (i < movingCells.size() - 1) {
                            // Each cell takes the next cell's image, and the first image wraps to
                            // the last. For cells A, B, C holding a, b, c, the result is A=b, B=c,
                            // C=a.
                            exchangeSprites(ms, (Sprite) movingCells.elementAt(i + 1));
                        }
                    }
                    movingCells.removeAllElements();
                    checkBoardState();
                } else {
                    for (int i = 0; i < movingCells.size(); ++i) {
                        shiftSprite(offset, (Sprite) movingCells.elementAt(i), null);
                    }
                }
                break;
            case STATE_SWAP:
                Sprite mts, oms;
                ms = (Sprite) movingCells.elementAt(0);
                // Each sprite in movingCells heads for its partner's cell in swapPartners while
                // the partner moves the opposite way by the same offset.
                positionSprite((Sprite) swapPartners.elementAt(0), target);
                moveToward(ms, target, td, 0.25f, offset);
                // The two lane markers move with their lanes in opposite directions.
                shiftSprite(offset, highlightH, highlightV);
                if (ms.x + offset.x == target.x && ms.y + offset.y == target.y) {
                    for (int i = 0; i < movingCells.size(); ++i) {
                        mts = (Sprite) movingCells.elementAt(i);
                        oms = (Sprite) swapPartners.elementAt(i);
                        positionSprite(mts, tmpPt);
                        positionSprite(oms, target);
                        mts.setPosition(tmpPt.x, tmpPt.y);
                        oms.setPosition(target.x, target.y);
                        exchangeSprites(mts, oms);
                    }
                    setHighlight(highlightV, null);
                    selected.state = STATE_IDLE;
                    selected = null;
                    setHighlight(highlightH, selected);
                    setArrows(selected);
                    movingCells.removeAllElements();
                    swapPartners.removeAllElements();
                    checkBoardState();
                } else {
                    for (int i = 0; i < movingCells.size(); ++i) {
                        shiftSprite(offset, (Sprite) movingCells.elementAt(i), (Sprite) swapPartners.elementAt(i));
                    }
                }
                break;
            case STATE_PENALTY_DELAY:
                if ((delay -= td) > 0) {
                    pointsText.update(td);
                } else {
                    pointsText.hide();
                    updateScoreText();
                    // The state is now PENALTY_DELAY, so checkBoardState skips the penalty branch.
                    // It returns to idle unless findMatches finds a group.
                    checkBoardState();
                }
                break;
            case STATE_MATCH_FLASH:
                if ((flashTimer -= td) > 0) {
                    pointsText.update(td);
                    for (int i = 0; i < NUM_ROWS; ++i) {
                        for (int j = 0; j < NUM_COLS; ++j) {
                            if ((ms = grid[i][j]).state == 1) {
                                // Matched cells blink: each is hidden while the sine of playTime
                                // times 15 is at or below -0.3.
                                ms.visible = MathUtil.sin(app.playTime * 15) > -0.3f;
                            }
                        }
                    }
                } else {
                    pointsText.hide();
                    for (int i = 0; i < NUM_ROWS; ++i) {
                        for (int j = 0; j < NUM_COLS; ++j) {
                            if ((ms = grid[i][j]).state == 1) {
                                // A cleared cell keeps its sprite but loses its images until the
                                // fall fills it.
                                ms.setImages(null, null, null);
                                ms.state = STATE_IDLE;
                                ms.visible = true;
                            }
                        }
                    }
                    updateScoreText();
                    state = STATE_FALL;
                }
                break;
            case STATE_FALL:
                // First phase: in each column, queued sprites head for the cells from fallTop
                // upward, one row each. A sprite whose next step would land on its target is not
                // moved, and the column counts as settled.
                boolean stop = true;
                for (int i = 0; i < NUM_COLS; ++i) {
                    int row = fallTop[i];
                    for (int j = 0; j < fallQueue[i].size(); ++j) {
                        ms = (Sprite) fallQueue[i].elementAt(j);
                        positionSprite(grid[row][i], target);
                        moveToward(ms, target, td, 0.1f, offset);
                        if (ms.y + offset.y != target.y) {
                            shiftSprite(offset, ms, null);
                            stop = false;
                        }
                        --row;
                    }
                }
                // Second phase: once all columns settle, images move into their target cells and
                // the emptied cells at the top get new fruit.
                if (stop) {
                    boolean check = false;
                    for (int i = 0; i < NUM_COLS; ++i) {
                        int row = fallTop[i];
                        for (int j = 0; j < fallQueue[i].size(); ++j) {
                            ms = (Sprite) fallQueue[i].elementAt(j);
                            positionSprite(ms, tmpPt);
                            ms.setPosition(tmpPt.x, tmpPt.y);
                            // The queued sprite goes back home and swaps images with its target.
                            // For marked rows 5 and 6, the image of row 4 lands in row 6 and row 4
                            // becomes empty.
                            exchangeSprites(grid[row][i], ms);
                            --row;
                        }
                        fallQueue[i].removeAllElements();
                        // Afterwards, row is the lowest cell left empty; rows from it up to 0 are
                        // refilled.
                        fallTop[i] = row;
                        for (int j = row; j >= 0; --j) {
                            int index = MathUtil.randomInt(0, fruits.size() - 1);
                            AnimatedImage img = (AnimatedImage) fruits.elementAt(index);
                            ms = grid[j][i];
                            ms.setImages(img, img, null);
                            // Stacks refilled cells above the board. With row 1, row 1 starts one
                            // cell above board.y and row 0 two cells above, and the next pass
                            // drops them to their own homes.
                            ms.y = board.y - ms.height * (row - j + 1);
                            fallQueue[i].addElement(ms);
                            check = true;
                        }
                    }
                    // check stays false only when no column needed refilling, so cascades are
                    // tested after the last drop.
                    if (!check) {
                        checkBoardState();
                    }
                }
                break;
        }
    }

    public final void renderFrame(float td) {
        if (!gameRunning) {
            return;
        }
        // playTime also drives the blink in STATE_MATCH_FLASH.
        app.playTime += td;
        String s;
        if (showFps) {
            s = "FPS:" + animator.getFps();
            Application.desktop.getGraphics().drawChars(s.toCharArray(), 0, s.length(), 8, 4, 20);
        }
    }

    private void updateScoreText() {
        String s = Application.LT_TEXT("SCORE_GC", "Score:") + app.score;
        score.setText(s);
    }

    private void updateMovesText() {
        // Shows the remaining moves: after 3 moves it reads 25 - 3 = 22.
        String s = Application.LT_TEXT("MOVES_LEFT", "Moves Left:") + (MAX_MOVES - moveCount);
        movesLabel.setText(s);
    }

    /**
     * Marks every 4-connected group of three or more equal images with state 1 and adds the group
     * size to the score. It then records, per column, where the fall starts and which sprites
     * drop.
     */
    private void findMatches() {
        Vector v = new Vector();
        Sprite ms;
        for (int i = 0; i < NUM_ROWS; ++i) {
            for (int j = 0; j < NUM_COLS; ++j) {
                if ((ms = grid[i][j]).state == STATE_IDLE) {
                    v.removeAllElements();
                    collectNeighbors(i, j, ms.image, v);
                    // The start cell is not marked directly, but a matching neighbour's search
                    // comes back to it, so a pair yields 2 here. Groups under 3 are unmarked so
                    // later cells can search them again.
                    if (v.size() < 3) {
                        for (int k = 0; k < v.size(); ++k) {
                            ((Sprite) v.elementAt(k)).state = STATE_IDLE;
                        }
                    }
                }
            }
        }
        int count = 0;
        // Scans each column bottom-up: fallTop becomes the lowest marked row, and unmarked cells
        // above it are queued bottom first.
        for (int j = 0; j < NUM_COLS; ++j) {
            fallTop[j] = -1;
            for (int i = NUM_ROWS - 1; i >= 0; --i) {
                if ((ms = grid[i][j]).state == 1) {
                    ++count;
                    if (fallTop[j] < 0) {
                        fallTop[j] = i;
                    }
                } else if (fallTop[j] > 0) {
                    fallQueue[j].addElement(ms);
                }
            }
        }
        // One point per cleared cell; the flash lasts 1.7 seconds before the fall.
        if (count > 0) {
            app.score += count;
            flashTimer = 1.7f;
            state = STATE_MATCH_FLASH;
            super.enabled = false;
            setMessageVisible(true);
            playSound("match");
            showPoints(count, board.x + (board.width >> 1) - Desktop.scaleToView(40), board.y + (board.height >> 1));
        } else if (state == STATE_SWAP || state == STATE_SLIDE) {
            playSound("unmatch");
        }
    }

    private void collectNeighbors(int row, int col, AnimatedImage img, Vector v) {
        collectMatch(row - 1, col, img, v);
        collectMatch(row + 1, col, img, v);
        collectMatch(row, col - 1, img, v);
        collectMatch(row, col + 1, img, v);
    }

    private void collectMatch(int row, int col, AnimatedImage img, Vector v) {
        Sprite ms;
        if (MathUtil.isInRange(row, 0, NUM_ROWS - 1) && MathUtil.isInRange(col, 0, NUM_COLS - 1)
                && (ms = grid[row][col]).state == STATE_IDLE && ms.image == img) {
            // Marking a cell before recursing keeps it from being collected twice and ends the
            // flood fill.
            ms.state = 1;
            v.addElement(ms);
            collectNeighbors(row, col, img, v);
        }
    }

    private void showPoints(int count, int x, int y) {
        String s;
        s = (count) + Application.LT_TEXT("POINTS", " points");
        // The last argument is true for a gain and false for the -1 penalty.
        pointsText.show(x, y, s, count >= 0);
    }

    /**
     * Moves both sprites to the slot one before sceneMask's index in gamePanel.sprites, then
     * records the pair for the swap animation.
     */
    private void swapSprites(Sprite a, Sprite b) {
        NamedMemoryBlock smb = gamePanel.sprites;
        smb.remove(a);
        smb.insert(smb.indexOf(sceneMask) - 1, a);
        smb.remove(b);
        smb.insert(smb.indexOf(sceneMask) - 1, b);
        movingCells.addElement(a);
        swapPartners.addElement(b);
    }

    /**
     * Hides the marker for a null lane. Otherwise it places the marker at the lane's first cell,
     * choosing row or column by swapAxis rather than by the button's name.
     */
    private void setHighlight(Sprite s, Sprite ms) {
        if (ms == null) {
            s.visible = false;
        } else {
            int index = (ms.name.charAt(6) - '0');
            Sprite sp;
            if (swapAxis == AXIS_ROW) {
                sp = grid[index][0];
            } else {
                sp = grid[0][index];
            }
            s.setPosition(sp.x, sp.y);
            s.visible = true;
        }
    }

    /**
     * Places the two arrows for swapAxis just outside the selected button, Desktop.scaleToView(3)
     * away, and hides the other two.
     */
    private void setArrows(Sprite ms) {
        if (ms == null) {
            for (int i = 0; i < 4; ++i) {
                arrows[i].visible = false;
            }
        } else {
            int gap = Desktop.scaleToView(3);
            for (int i = 0; i < 4; ++i) {
                arrows[i].setPosition(ms.x, ms.y);
            }
            if (swapAxis == AXIS_ROW) {
                arrows[DIR_LEFT].x -= (gap + arrows[DIR_LEFT].width);
                arrows[DIR_RIGHT].x += (ms.width + gap);
            } else {
                arrows[DIR_UP].y -= (gap + arrows[DIR_UP].height);
                arrows[DIR_DOWN].y += (ms.height + gap);
            }
            arrows[DIR_LEFT].visible = arrows[DIR_RIGHT].visible = swapAxis == AXIS_ROW;
            arrows[DIR_UP].visible = arrows[DIR_DOWN].visible = swapAxis == AXIS_COL;
        }
    }

    /**
     * Writes into out a per-axis step from s toward p.
     */
    private void moveToward(Sprite s, Point2D p, float td, float factor, Point2D out) {
        out.set(stepAxis(p.x - s.x, td, factor), stepAxis(p.y - s.y, td, factor));
    }

    /**
     * Moves delta * td / factor pixels, at least one pixel and never past the target. With factor
     * 0.1 and td 0.02, a delta of 60 gives 12, a delta of 3 gives 1 (0.6 truncates to 0), and with
     * td 0.2 a delta of 60 is capped at 60.
     */
    private static int stepAxis(int delta, float td, float factor) {
        int value = (int) (delta * td / factor);
        if (delta != 0 && value == 0) {
            value = MathUtil.signum(delta);
        } else if (MathUtil.abs(value) > MathUtil.abs(delta)) {
            value = delta;
        }
        return value;
    }

    private void positionSprite(Sprite s, Point2D p) {
        // A cell's tag packs its home position as (row << 16) | col, set once in onShow;
        // sprites never move between cells, only their images are exchanged, so the tag always
        // gives the cell's resting place. Example: row 3, col 5 is stored as 196613.
        int value = ((Integer) s.tag).intValue();
        cellIdx.x = value >> 16;
        cellIdx.y = value & 0xFFFF;
        cellToPosition(cellIdx.x, cellIdx.y, p);
    }

    /**
     * Cells are square, so the row offset also uses the cell width.
     */
    private void cellToPosition(int row, int col, Point2D out) {
        int x = board.x;
        int y = board.y;
        int w = board.width / NUM_COLS;
        out.set(x + w * col, y + w * row);
    }

    /**
     * Moves a by delta, and b by the opposite amount when b is given.
     */
    private static void shiftSprite(Point2D delta, Sprite a, Sprite b) {
        a.x += delta.x;
        a.y += delta.y;
        if (b != null) {
            b.x -= delta.x;
            b.y -= delta.y;
        }
    }

    /**
     * Trades all three images of two cells, which is how content moves while sprites stay at their
     * homes.
     */
    private static void exchangeSprites(Sprite a, Sprite b) {
        AnimatedImage normal = a.image;
        AnimatedImage focus = a.focusImage;
        AnimatedImage pressed = a.pressedImage;
        a.setImages(b.image, b.focusImage, b.pressedImage);
        b.setImages(normal, focus, pressed);
    }

    /**
     * Runs after every animation. A move that made a match leads into the flash; a move with no
     * match costs a point and waits 0.9 seconds. Any other end returns to idle and re-enables
     * input.
     */
    private void checkBoardState() {
        findMatches();
        if (state == STATE_SWAP || state == STATE_SLIDE) {
            --app.score;
            delay = 0.9f;
            state = STATE_PENALTY_DELAY;
            super.enabled = false;
            setMessageVisible(true);
            showPoints(-1, board.x + (board.width >> 1) - Desktop.scaleToView(40), board.y + (board.height >> 1));
        } else if (state != STATE_MATCH_FLASH) {
            state = STATE_IDLE;
            super.enabled = true;
            closeMessage();
            // Trial expiry is checked before the move limit, and the move limit before the score;
            // only the first that holds shows a message.
            if (app.reachedMaxActionCount()) {
                showMessage(Application.LT_TEXT("TRIAL_OVER", "Trial Expired. Thank You."), "TRIAL_OVER", 0);
            } else if (moveCount == MAX_MOVES) {
                showMessage(Application.LT_TEXT("NO_MOVES", "No more moves left. Game over!"), "GAME_OVER_WON", 0);
            } else if (app.score <= 0) {
                playSound("lose");
                showMessage(Application.LT_TEXT("GAME_OVER_LOST", "Oh no, you lost!"), "GAME_OVER_LOST", 0);
            }
        }
    }

    /**
     * Draws each sprite. While a slide runs, it also draws the part of the leading cell that has
     * left the board on the opposite edge, so the lane appears to wrap.
     */
    public final void handle(Sprite ms, Object target, boolean isOffScreen, int x, int y, float dt, boolean flash) {
        ms.draw(target, isOffScreen, x, y, dt, flash);
        PixelImage pi = (PixelImage) target;
        if (state != STATE_SLIDE || ms != movingCells.elementAt(0)) {
            return;
        }
        if (ms.image == null) {
            return;
        }
        // the part of the leading cell that slides off the board is drawn wrapped onto the opposite side
        int cx = board.hitOffset.x + board.x;
        int cy = board.hitOffset.y + board.y;
        int sx = ms.hitOffset.x + ms.x;
        int sy = ms.hitOffset.y + ms.y;
        int cw = board.width;
        int ch = board.height;
        int sw = ms.width;
        int sh = ms.height;
        int dx = sx, dy = sy, dw = sw, dh = sh;
        int cx1 = 0, cy1 = 0, cx2 = sw, cy2 = sh;
        // Example: board x 0 and width 480, leading cell at x -20 on a left slide. Then dw is 20,
        // and the left 20-pixel strip of the cell is drawn at x 460.
        switch (swapDir) {
            case DIR_LEFT:
                dx += cw;
                dw = cx - sx;
                cx2 = dw;
                break;
            case DIR_RIGHT:
                dx = cx;
                dw = sx - (cx + cw) + sw;
                cx1 = sw - dw;
                cx2 = dw;
                break;
            case DIR_UP:
                dy += ch;
                dh = cy - sy;
                cy2 = dh;
                break;
            default:
                dy = cy;
                dh = sy - (cy + ch) + sh;
                cy1 = sh - dh;
                cy2 = dh;
                break;
        }
        // Converts the region from screen pixels to image pixels. A 120-pixel image in a 60-pixel
        // cell gives a factor of 2, so a 20-pixel strip becomes 40.
        float factor = (float) ms.image.width / sw;
        cx1 *= factor;
        cy1 *= factor;
        cx2 *= factor;
        cy2 *= factor;
        PixelImage mi = ms.image.frame;
        // Draws scaled only when the destination size differs from the frame size.
        if (dw != mi.width || dh != mi.height) {
            mi.drawScaledRegion(pi, dx, dy, dw, dh, cx1, cy1, cx2, cy2);
        } else {
            mi.drawRegion(pi, dx, dy, cx1, cy1, cx2, cy2);
        }
    }
}
