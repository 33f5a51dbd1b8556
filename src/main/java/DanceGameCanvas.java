/*
 * Runs a falling-tile matching game on a board of 6 columns and 10 rows, together with an animated
 * dancer, light beams, a speech bubble, HUD counters and background music. run() loops on its own
 * thread. Each pass measures the elapsed milliseconds and calls updateGame, which advances the
 * board state machine and every timer. It then requests a repaint and waits until paintGame has
 * drawn the frame. The board states are 1 waiting for input, 2 rotating a 2x2 block, 3 tiles
 * falling or clearing, and 4 the game-over sequence. keyPressed only raises request flags that
 * updateGame consumes, so input reaches the board on the game thread. initResources must run
 * first, because loadAssets lays things out from its screen centre and digit sizes; then
 * startLevel or restoreState loads the bundles and calls resetGame to build the arrays the loop
 * and painter use.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Extends DialogCanvas, which supplies state, paused, score, messages, game and the text and image
 * helpers used here. State 2 is the in-game state this class handles itself; every other state is
 * passed to the base class.
 */
public final class DanceGameCanvas extends DialogCanvas implements Runnable, PlayerListener {
    /**
     * Thread executing run(); showNotify starts a new one only when this one is absent or no
     * longer alive.
     */
    private Thread gameThread;
    /**
     * Loop flag for run(). hideNotify clears it, and so does the end of the game-over sequence;
     * showNotify sets it again.
     */
    private boolean running;
    /**
     * run() sets this before repaint() and paintGame clears it at its end. While it stays set,
     * run() sleeps in 33 ms steps, so updates never outpace drawing.
     */
    private boolean repaintPending;
    private long lastFrameMillis;
    private long lastSecondMillis;
    /**
     * Milliseconds since the previous update. run() clamps it to 100, so a long stall advances
     * every timer by at most 100 ms.
     */
    private int frameDelta;
    /**
     * frameDelta as seconds in 10-bit fixed point: 33 ms gives (33 << 10) / 1000 = 33, about 0.032
     * s. Speeds kept per second in fixed point are multiplied by it and shifted down by 10.
     */
    private int frameScale;
    /**
     * Counts painted frames; run() resets it each time a second of wall time passes.
     */
    private int fpsCounter;
    /**
     * Time updateGame took in the last pass, in ms, measured from the frame's start stamp.
     */
    private int frameElapsed;
    /**
     * Glyph image for each decimal digit, indexed by digit value and picked in initResources from
     * game.glyphImages.
     */
    private Image[] digitImages;
    private int screenWidth;
    private int screenHeight;
    private int centerX;          //horizontal center
    private int centerY;          //vertical center
    private int digitAdvance;     //digit.width + 1
    private int digitHeight;      //digit.height

    /**
     * For each rotation pattern, entry i names the lifted tile that lands in slot i, with slots in
     * row-major order (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right). In pattern 0
     * bottom-left moves to top-left and top-left to top-right, turning the block clockwise;
     * pattern 1 turns it the other way.
     */
    private static final int[][] shuffleOrder = {
        {2, 0, 3, 1},
        {1, 3, 0, 2}};

    /**
     * Starting value of movesLeft for each difficulty; each level subtracts one from it. movesLeft
     * counts down once per second.
     */
    private static final int[] startCountByLevel = {30, 20};
    /**
     * Floor for movesLeft when a higher level lowers the start value. Difficulty 1 at level 15
     * would get 20 - 15 = 5, which is raised to 6.
     */
    private static final int[] minCountByLevel = {5, 6};

    //Dances
    private static final int[][] danceOffsets = {
        {19, 3, 21, 4, 21, 4, 25, 3, 26, 3, 26, 3, 23, 3, 21, 3},
        {25, 7, 29, 6, 28, 6, 24, 6, 17, 6, 26, 6, 28, 6, 28, 7},
        {10, 0, 18, 5, 24, 2, 27, 5, 34, 3, 37, 4, 28, 5, 24, 4},
        {22, 8, 19, 5, 20, 7, 28, 7, 24, 5, 23, 5, 22, 6, 26, 8},
        {20, 4, 18, 12, 19, 9, 30, 8, 26, 4, 23, 10, 33, 6, 25, 1}
    };

    /**
     * Frame count of each of the five dance styles; bounds danceFrame and sizes danceImages.
     */
    private static final int[] frameCounts = {8, 8, 8, 8, 8};

    /**
     * Milliseconds each dance frame is shown, per style.
     */
    private static final int[] frameDurations = {200, 200, 200, 200, 200};

    /**
     * Beam colours. resetGame picks one at random, and another is picked every 5000 ms of
     * trailTimer.
     */
    private static final int[] palette = {0x7fff0000, 0x7f00ff00, 0x7f0000ff, 0x7fff00ff, 0x7fffff00};

    /**
     * Full-screen background; unloadResources also uses it as the sign that assets are loaded.
     */
    private Image backgroundImage;

    /**
     * Top-left corner that centres the background on the screen.
     */
    private int backgroundX;

    private int backgroundY;

    //Grid
    private int[] grid;

    /**
     * Board size in pixels: six cells of cellWidth across and ten cells of cellHeight down.
     */
    private int boardPixelWidth;

    private int boardPixelHeight;

    /**
     * Tile width plus one pixel of spacing; cellHeight is built the same way.
     */
    private int cellWidth;

    private int cellHeight;

    /**
     * Board origin, centred in the left half of the screen and kept below the timer background.
     */
    private int boardX;

    private int boardY;

    /**
     * One-pixel inset of each tile inside its cell.
     */
    private int cellOffsetX;

    private int cellOffsetY;

    //Tiles
    private Image[] tileImages;

    /**
     * Clearing animation for each tile type. Frame 0 is the tile itself and frames 1 and 2 are
     * shared bundle images 8 and 9. Indexed by the clear-frame bits of a grid cell.
     */
    private Image[][] tileFrames;

    private int tileWidth;

    private int tileHeight;

    //Piece
    private Image highlightImage;

    /**
     * For each pattern, the (dx, dy) that each of the four lifted tiles travels during the 250 ms
     * swap, matching shuffleOrder. In pattern 0, top-left moves one cell right to become
     * top-right.
     */
    private int[][] swapOffsets;

    /**
     * Tiles lifted from the left 2x2 block, in row-major order, while it rotates; entries may be
     * -1 for empty cells.
     */
    private int[] leftPieceTiles;

    private int[] rightPieceTiles;

    /**
     * Board column of the left block's left edge; the right block starts two columns further on.
     * It stays between 0 and 2, so both blocks fit in six columns.
     */
    private int leftCol;

    /**
     * Top row shared by both blocks; it stays between 0 and 8, so a two-row block fits in ten
     * rows.
     */
    private int pieceRow;

    private int highlightWidth;

    private int highlightHeight;

    /**
     * Offset that centres the highlight image over a 2x2 block.
     */
    private int highlightOffsetX;

    private int highlightOffsetY;

    /**
     * Rotation pattern chosen for the left block; selects a row of shuffleOrder, swapOffsets and
     * pieceShiftOffsets.
     */
    private int leftPatternIndex;

    private int rightPatternIndex;

    /**
     * Milliseconds into the current 250 ms rotation; paintGame also derives the swap animation
     * progress from it.
     */
    private int moveTimer;

    /**
     * True while the left block's tiles sit in leftPieceTiles instead of the grid.
     */
    private boolean leftPieceHeld;

    private boolean rightPieceHeld;

    private Image leftPieceImage;

    private Image rightPieceImage;

    /**
     * For each pattern, how far the piece frame image shifts during rotation. The left frame moves
     * by this amount and the right frame by its negation.
     */
    private int[][] pieceShiftOffsets;

    /**
     * Left frame offset from the block origin: it starts a third of its own width left of the
     * block and is centred vertically on the two rows.
     */
    private int leftPieceOffsetX;

    private int leftPieceOffsetY;

    /**
     * Mirror of the left offset: the right frame ends a third of the frame width past the right
     * edge of the four-cell span.
     */
    private int rightPieceOffsetX;

    private int rightPieceOffsetY;

    //Arrows
    private Image[] leftArrowImages;

    private Image[] rightArrowImages;

    /**
     * Milliseconds spent in state 1 since the last move or rotation request; beyond 10000 the hint
     * arrows appear.
     */
    private int idleTimer;

    private int arrowWidth;

    private int arrowHeight;

    //Game
    private int gameState;

    /**
     * Either 0 or 1, indexing startCountByLevel and minCountByLevel. Difficulty 0 refills the top
     * row and ends when the countdown runs out. Difficulty 1 starts with the top half empty and
     * pushes a new top row each time the countdown reaches zero.
     */
    private int difficulty;

    /**
     * Number of matches scored, capped at 999 for the three-digit counter. In difficulty 0 every
     * five of them raise the level.
     */
    private int clearCount;

    /**
     * Matches scored since the board last stood in state 1; it scales the score of each match.
     */
    private int comboCount;

    /**
     * Highest comboCount reached; it is reported at game over.
     */
    private int maxCombo;

    /**
     * Level from 0 to 99. It multiplies match score and lowers the starting countdown.
     */
    private int levelNumber;

    /**
     * Milliseconds into the game-over sequence, which moves in steps at 5000, 7000, 9000, 11000,
     * 13000 and 16000.
     */
    private int stateTimer;

    /**
     * Countdown decremented once per second of play. Its value against thirds of the level's start
     * count picks the dance style, the message tier and the blinking of its counter.
     */
    private int movesLeft;

    /**
     * Accumulates milliseconds toward the next decrement of movesLeft; it is reset whenever
     * movesLeft is refilled.
     */
    private int moveCountdownMs;

    //Dancer
    private Image[][] danceImages;

    /**
     * Origin of the dance animation; danceOffsets moves it per frame.
     */
    private int dancerX;

    private int dancerY;

    /**
     * Dance playing now. It switches to nextDanceStyle only when its last frame ends, so a request
     * never cuts a dance short.
     */
    private int danceStyle;

    /**
     * Requested next dance, reset to 2 after each switch. A match requests 3, a combo 4, a mid
     * countdown 1, and a low countdown or game over 0.
     */
    private int nextDanceStyle;

    private int danceFrame;

    /**
     * Milliseconds spent within the current dance frame.
     */
    private int frameTimer;

    /**
     * Milliseconds toward the next idle speech bubble, due every 4000 ms. Showing a bubble
     * subtracts a further 3000 so the next one waits out the display time.
     */
    private int ambientTimer;

    /**
     * Two poses drawn behind the dance, swapped every 400 ms through dancerPose.
     */
    private Image[] dancerImages;

    private int dancerMaxWidth;

    private int dancerMaxHeight;

    private int dancerDrawX;

    private int dancerDrawY;

    private int dancerPose;

    private int poseTimer;

    /**
     * Fixed screen point from which every light beam is drawn. Unlike the trail positions, it is
     * in plain pixels.
     */
    private int trailOriginX;

    private int trailOriginY;

    /**
     * Beam motion. Mode 0 moves vertically with a sideways wobble, 1 moves horizontally with a
     * vertical wobble, and 2 does both. It is chosen again every 5000 ms.
     */
    private int trailMode;

    private int trailTimer;

    private int trailColor;

    /**
     * Running millisecond clock that drives waveOffset.
     */
    private int waveTime;

    /**
     * Parabolic approximation of a sine wave in 10-bit fixed point, from -1024 to 1024 with a 1024
     * ms period. It drives the beam wobble, the arrow bobbing and the counter bounce.
     */
    private int waveOffset;

    //Blink
    private boolean blinkState;

    //Status
    private Image[][] statusIconImages;

    /**
     * Animation state of each status strip, taken from the bundle: frame, elapsed ms, frame count,
     * per-frame duration and strip height, addressed through FRAME_INDEX to DURATION_INDEX.
     */
    private int[][] statusCounters;

    //Counters
    private Image clearsImage;

    /**
     * Graphics into clearsImage. The counter is redrawn there only when clearsDirty is set, and
     * the image is then drawn every frame.
     */
    private Graphics clearsGraphics;

    private int clearsWidth;

    private int clearsHeight;

    private boolean clearsDirty;

    private Image leftBubbleImage;

    private Graphics leftBubbleGraphics;

    private int leftBubbleWidth;

    private int leftBubbleHeight;

    /**
     * Vertical drop of the countdown display. It is 0 normally, a quarter of the display height
     * below two thirds of the start count, and half below one third. It also sets the size of the
     * display's bounce.
     */
    private int leftBubbleOffsetY;

    private boolean leftBubbleDirty;

    private Image scoreImage;

    private Graphics scoreGraphics;

    private int scoreWidth;

    private int scoreHeight;

    private boolean scoreDirty;

    private Image levelImage;

    private Graphics levelGraphics;

    private int levelWidth;

    private int levelHeight;

    private boolean levelDirty;

    //Backgrounds
    private Image linksBackgroundImage;

    private Image timerLevelBackground;

    private Image scoreBackground;

    private Image levelBarImage;


    //Hook
    private Image speechBubbleHook;

    /**
     * Position of the speech bubble hook, at the bottom right of the bubble's text area.
     */
    private int bubbleX;

    private int bubbleY;

    /**
     * Game-over text, built up one line at a time as stateTimer passes each step.
     */
    private String messageText;

    /**
     * One entry per MIDI track 0 to 2. Player entries are started directly; String entries are
     * treated as resource paths and opened into currentPlayer each time they play.
     */
    private Object[] musicPlayers;

    /**
     * Stays -1 until the first track starts, so showNotify knows to start music rather than resume
     * it.
     */
    private int currentTrack;

    private Object currentPlayer;

    /**
     * Request flags set by keyPressed and consumed once by updateGame in state 1. In any other
     * state they are cleared, so presses made during animations are dropped.
     */
    private boolean upRequested;

    private boolean downRequested;

    private boolean leftRequested;

    private boolean rightRequested;

    private boolean key1Pressed;

    private boolean key7Pressed;

    private boolean key9Pressed;

    private boolean key3Pressed;

    private boolean bothLeftPressed;

    private boolean bothRightPressed;

    /**
     * Ring buffer of 64 beam samples: x and y in 10-bit fixed point, a timestamp and a colour.
     * trailIndex points at the newest sample, and older samples follow at increasing indexes
     * modulo 64.
     */
    private int[][] particleState;

    private int trailOffset;

    private int trailIndex;

    //Physics
    private int trailX;

    private int trailY;

    /**
     * Beam velocity in fixed-point pixels per second; updateGame flips its sign when the position
     * leaves the bounds.
     */
    private int velocityX;

    private int velocityY;

    /**
     * Speed magnitudes: speedX crosses the bounds width in one second, and speedY covers half the
     * bounds height in one second.
     */
    private int speedX;

    private int speedY;

    /**
     * Box, in fixed point, in which the beam end bounces: the right half of the screen across, and
     * from the top down to screenHeight - centerY / 2.
     */
    private int boundsX;

    private int boundsY;

    private int boundsWidth;

    private int boundsHeight;

    /**
     * Off-screen image holding four line steps of bubble text. It is drawn through the clip
     * rectangle and shifted by scrollOffset.
     */
    private Image textBubbleImage;

    private Graphics textBubbleGraphics;

    private String bubbleText;

    /**
     * Visible text area of the speech bubble: on the right of the screen, level with the board's
     * top, three lines and four gaps high.
     */
    private int bubbleClipX;

    private int bubbleClipY;

    private int bubbleClipWidth;

    private int bubbleClipHeight;

    /**
     * Height of the wrapped bubble text; when it exceeds the clip height, the text scrolls.
     */
    private int bubbleTextHeight;

    private int textBubbleHeight;

    /**
     * Top margin that centres short text vertically in the clip.
     */
    private int textOffsetY;

    /**
     * Sub-line scroll position in 10-bit fixed point, kept between minus one line step and zero;
     * whole lines move into scrollLine.
     */
    private int scrollOffset;

    /**
     * Scroll direction: -1 moves the text up, 1 moves it down, 0 leaves it still.
     */
    private int scrollDirection;

    private int scrollLine;

    private int fontHeight;

    /**
     * Display time of the bubble in ms; 0 means it has no timeout.
     */
    private int bubbleDuration;

    private int bubbleElapsed;

    /**
     * Text is drawn only while this is 1; it toggles every update when bubbleLoop is set.
     */
    private int hookFrame;

    private boolean bubbleLoop;

    private boolean bubbleActive;

    private Image optionsImage;

    private int optionsWidth;

    private int optionsHeight;

    private int optionsX;

    /**
     * Horizontal slide of the options label in fixed point; the label starts sliding off screen
     * after 3000 ms.
     */
    private int optionsOffset;

    /**
     * A value of -1 slides a left-side label to the left. When leftSoftKey is -7, the label is
     * placed on the right and this becomes 1.
     */
    private int optionsDirection;

    private int optionsBaseWidth;

    /**
     * Milliseconds before the slide starts; -1 once the label has slid out.
     */
    private int optionsTimer;

    /**
     * Two directions of four values each: column step, row step, and two terms whose sum is the
     * cell step. These give up and down (-6 and +6), so collectConnected finds vertical runs.
     */
    private static final int[] gridNeighborDeltas = {0, -1, 0, -6, 0, 1, 0, 6};

    /**
     * Same layout for left and right (cell steps -1 and +1), giving horizontal runs.
     */
    private static final int[] pairNeighborDeltas = {-1, 0, -1, 0, 1, 0, 1, 0};

    /**
     * Column indexes into each row of statusCounters.
     */
    public static int FRAME_INDEX = 0;

    public static int TIME_INDEX = 1;

    public static int COUNT_INDEX = 2;

    public static int DURATION_INDEX = 3;

    /**
     * Derives layout from the canvas size, picks a digit image for each value 0 to 9 and prepares
     * the three music players. It must run before loadAssets, which uses centerX, digitAdvance and
     * digitHeight.
     */
    public final void initResources() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        fontHeight = game.lineHeight;
        digitImages = new Image[10];

        // For each digit, takes the first glyph whose entry in game.numberStrings contains that
        // digit's text; a digit with no such entry stays null.
        for (int digit = 0; digit < 10; digit++) {
            for (char index = 0; index < game.numberStrings.length; index++) {
                if (game.numberStrings[index].indexOf("" + digit) != -1) {
                    digitImages[digit] = game.glyphImages[index];
                    break;
                }
            }
        }

        // Every digit is laid out at the width of digit 0 plus one pixel.
        digitAdvance = digitImages[0].getWidth() + 1;
        digitHeight = digitImages[0].getHeight();
        musicPlayers = new Player[3];

        // If creating or realizing a player throws, the error is swallowed, and an entry that was
        // never created stays null.
        for (int track = 0; track < 3; track++) {
            try {
                musicPlayers[track] =
                        Manager.createPlayer(getClass().getResourceAsStream("/" + track + ".mid"), "audio/midi");
                ((Player) musicPlayers[track]).addPlayerListener(this);
                ((Player) musicPlayers[track]).realize();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Starts a random track other than the current one, and only when sound is on. The empty loop
     * draws randomInt(3) again until the result differs: from currentTrack 1 it keeps drawing
     * until it gets 0 or 2, while from -1 any draw passes.
     */
    private void startTrack() {
        if (super.soundOn) {
            int track;
            for (track = currentTrack; track == currentTrack; track = randomInt(3)) {
            }
            try {
                if (musicPlayers[track] instanceof String) {
                    try {
                        currentPlayer = Manager.createPlayer(getClass().getResourceAsStream((String) musicPlayers[track]), "audio/midi");
                        ((Player) currentPlayer).addPlayerListener(this);
                        ((Player) currentPlayer).realize();
                        ((Player) currentPlayer).start();
                    } catch (Exception ex) {
                    }
                } else ((Player) musicPlayers[track]).start();
                currentTrack = track;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Stops whichever player serves currentTrack. Errors are swallowed, including the out-of-range
     * index while currentTrack is still -1.
     */
    private void stopTrack() {
        try {
            if (musicPlayers[currentTrack] instanceof String) ((Player) currentPlayer).stop();
            else ((Player) musicPlayers[currentTrack]).stop();
        } catch (Exception ex) {
        }
    }

    /**
     * Restarts the current track from where stop left it, and only when sound is on.
     */
    private void resumeTrack() {
        if (super.soundOn) try {
            if (musicPlayers[currentTrack] instanceof String) ((Player) currentPlayer).start();
            else ((Player) musicPlayers[currentTrack]).start();
        } catch (Exception ex) {
        }
    }

    /**
     * Stops and deallocates the current track's player, also closing a String-backed player since
     * that one is reopened on every play. Stop errors are ignored so that deallocation still runs.
     */
    private void releaseTrack() {
        try {
            if (musicPlayers[currentTrack] instanceof String) {
                try {
                    ((Player) currentPlayer).stop();
                } catch (Exception ex) {
                }
                ((Player) currentPlayer).deallocate();
                ((Player) currentPlayer).close();
            } else {
                try {
                    ((Player) musicPlayers[currentTrack]).stop();
                } catch (Exception ex) {
                }
                ((Player) musicPlayers[currentTrack]).deallocate();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * At end of media the finished player is deallocated, and closed if it was opened from a path,
     * and a different track starts. The music therefore cycles without playing one track twice in
     * a row.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        if (event.equals(END_OF_MEDIA)) {
            player.deallocate();
            if (musicPlayers[currentTrack] instanceof String) player.close();
            startTrack();
        }
    }

    /**
     * Returns every gameplay field to a fresh game at the current difficulty. It expects
     * loadAssets to have run, because statusCounters comes from the bundle.
     */
    private void resetGame() {
        // Board cell values: -1 is empty. Otherwise the low byte is the tile type 0 to 7, bit
        // 0x100 marks a clearing tile, bit 0x200 a falling tile, bits 16 to 27 hold that
        // animation's elapsed ms, and bits 28 to 31 hold the clear-animation frame. The cell index
        // is row * 6 + column.
        grid = new int[60];

        for (int index = 0; index < 60; index++) {
            grid[index] = -1;
        }

        // Draws each tile again until it differs from its filled neighbours, so the board starts
        // with no three-in-a-row. When a cell is placed only its left and upper neighbours are
        // filled, and the index - 1 test also compares column 0 with the end of the row above. In
        // difficulty 1 the top five rows (indexes 0 to 29) stay empty.
        for (int index = 0; index < 60; index++) {
            if (difficulty == 1 && index <= 29) continue;
            grid[index] = randomInt(8);
            while (index > 0 && grid[index - 1] == grid[index] || index < 58 && grid[index + 1] == grid[index] || index >= 6 && grid[index - 6] == grid[index] ||
                    index < 52 && grid[index + 6] == grid[index]) grid[index] = randomInt(8);
        }
        leftPieceTiles = new int[4];
        rightPieceTiles = new int[4];
        leftPieceHeld = false;
        rightPieceHeld = false;
        leftCol = 1;

        // Difficulty 1 starts the blocks on row 6, inside the filled lower half.
        if (difficulty == 1) pieceRow = 6;
        else pieceRow = 4;
        // State 1 waits for input, 2 animates a rotation, 3 lets tiles fall and clear until the
        // board settles, and 4 plays the game-over sequence.
        gameState = 1;
        clearCount = 0;
        comboCount = 0;
        maxCombo = 0;
        levelNumber = 0;
        super.score = 0;
        movesLeft = startCountByLevel[difficulty];
        moveCountdownMs = 0;
        nextDanceStyle = 2;
        danceStyle = 2;
        danceFrame = 0;
        frameTimer = 0;
        ambientTimer = 0;
        dancerPose = 0;
        poseTimer = 0;
        trailOriginX = centerX + centerX / 2;
        trailOriginY = centerY / 4;
        trailMode = randomInt(3);
        trailTimer = 0;
        trailColor = palette[randomInt(5)];
        waveOffset = 0;
        waveTime = 0;
        resetTrail();

        for (int index = 0; index < statusCounters.length; index++) {
            if (statusCounters[index] != null) {
                statusCounters[index][FRAME_INDEX] = 0;
                statusCounters[index][TIME_INDEX] = 0;
            }
        }
        stateTimer = 0;
        bubbleActive = false;
        clearInputFlags();
        idleTimer = 0;
        messageText = null;
        // Marks that no track has played yet, so showNotify calls startTrack rather than
        // resumeTrack.
        currentTrack = -1;
    }

    /**
     * Empties the beam history and places the beam end at trailOriginX, trailOriginY in fixed
     * point, with bounds and speeds taken from the screen size. On a 240 by 320 screen the bounds
     * run from x 120 to 240 and y 0 to 240, speedX is 120 pixels per second and speedY is 120.
     */
    private void resetTrail() {
        particleState = new int[64][4];
        trailOffset = 0;
        trailIndex = 0;
        boundsX = centerX << 10;
        boundsY = 0;
        boundsWidth = centerX << 10;
        boundsHeight = screenHeight - centerY / 2 << 10;
        trailX = centerX + centerX / 2 << 10;
        trailY = centerY / 4 << 10;
        speedX = boundsWidth;
        speedY = boundsHeight / 2;
        velocityX = speedX;
        velocityY = speedY;
    }

    /**
     * Loads assets and starts a new game at the given difficulty. The gauge shows loading progress
     * and finishes at 100.
     */
    public final void startLevel(int level, Gauge gauge) {
        difficulty = level;
        loadAssets(gauge);
        resetGame();
        gauge.setValue(100);
    }

    /**
     * Writes the game state as a fixed sequence of ints and booleans. restoreState reads the same
     * sequence, so both must change together. Layout values such as bounds, origins and images are
     * not written, because loadAssets and resetGame rebuild them. Returns null if writing throws.
     */
    public final byte[] serializeState() {
        byte[] bytes = null;

        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteStream);

            for (int index = 0; index < 60; index++) {
                dataOut.writeInt(grid[index]);
            }
            for (int index = 0; index < 4; index++) {
                dataOut.writeInt(leftPieceTiles[index]);
                dataOut.writeInt(rightPieceTiles[index]);
            }
            dataOut.writeInt(leftCol);
            dataOut.writeInt(pieceRow);
            dataOut.writeInt(leftPatternIndex);
            dataOut.writeInt(rightPatternIndex);
            dataOut.writeInt(moveTimer);
            dataOut.writeBoolean(leftPieceHeld);
            dataOut.writeBoolean(rightPieceHeld);
            dataOut.writeInt(idleTimer);
            dataOut.writeInt(gameState);
            dataOut.writeInt(difficulty);
            dataOut.writeInt(super.score);
            dataOut.writeInt(clearCount);
            dataOut.writeInt(comboCount);
            dataOut.writeInt(maxCombo);
            dataOut.writeInt(levelNumber);
            dataOut.writeInt(stateTimer);
            dataOut.writeInt(movesLeft);
            dataOut.writeInt(moveCountdownMs);
            dataOut.writeInt(danceStyle);
            dataOut.writeInt(nextDanceStyle);
            dataOut.writeInt(danceFrame);
            dataOut.writeInt(frameTimer);
            dataOut.writeInt(ambientTimer);
            dataOut.writeInt(dancerPose);
            dataOut.writeInt(poseTimer);
            dataOut.writeInt(trailMode);
            dataOut.writeInt(trailTimer);
            dataOut.writeInt(trailColor);
            dataOut.writeInt(waveTime);
            dataOut.writeInt(waveOffset);
            dataOut.writeBoolean(blinkState);

            // Row lengths come from the loaded bundle, so writer and reader agree only when both
            // load the same bundle.
            for (int index = 0; index < statusCounters.length; index++) {
                for (int column = 0; column < statusCounters[index].length; column++) {
                    dataOut.writeInt(statusCounters[index][column]);
                }
            }
            dataOut.writeInt(leftBubbleOffsetY);

            for (int index = 0; index < 64; index++) {
                for (int column = 0; column < 4; column++) {
                    dataOut.writeInt(particleState[index][column]);
                }
            }
            dataOut.writeInt(trailOffset);
            dataOut.writeInt(trailIndex);
            dataOut.writeInt(trailX);
            dataOut.writeInt(trailY);
            dataOut.writeInt(velocityX);
            dataOut.writeInt(velocityY);
            bytes = byteStream.toByteArray();
        } catch (Exception ex) {
        }
        return bytes;
    }

    /**
     * Loads assets and resets the game first, so grid, particleState and statusCounters exist at
     * their sizes; it then overwrites fields in the order serializeState wrote them. Fields that
     * are not stored, such as the beam bounds and origin, keep the values resetGame gave them.
     * Data that ends too early throws out of the method.
     */
    public final void restoreState(byte[] data, Gauge gauge) throws Exception {
        loadAssets(gauge);
        resetGame();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

        for (int index = 0; index < 60; index++) {
            grid[index] = in.readInt();
        }
        for (int index = 0; index < 4; index++) {
            leftPieceTiles[index] = in.readInt();
            rightPieceTiles[index] = in.readInt();
        }
        leftCol = in.readInt();
        pieceRow = in.readInt();
        leftPatternIndex = in.readInt();
        rightPatternIndex = in.readInt();
        moveTimer = in.readInt();
        leftPieceHeld = in.readBoolean();
        rightPieceHeld = in.readBoolean();
        idleTimer = in.readInt();
        gameState = in.readInt();
        difficulty = in.readInt();
        super.score = in.readInt();
        clearCount = in.readInt();
        comboCount = in.readInt();
        maxCombo = in.readInt();
        levelNumber = in.readInt();
        stateTimer = in.readInt();
        movesLeft = in.readInt();
        moveCountdownMs = in.readInt();
        danceStyle = in.readInt();
        nextDanceStyle = in.readInt();
        danceFrame = in.readInt();
        frameTimer = in.readInt();
        ambientTimer = in.readInt();
        dancerPose = in.readInt();
        poseTimer = in.readInt();
        trailMode = in.readInt();
        trailTimer = in.readInt();
        trailColor = in.readInt();
        waveTime = in.readInt();
        waveOffset = in.readInt();
        blinkState = in.readBoolean();

        for (int index = 0; index < statusCounters.length; index++) {
            for (int column = 0; column < statusCounters[index].length; column++) {
                statusCounters[index][column] = in.readInt();
            }
        }
        leftBubbleOffsetY = in.readInt();

        for (int index = 0; index < 64; index++) {
            for (int column = 0; column < 4; column++) {
                particleState[index][column] = in.readInt();
            }
        }
        trailOffset = in.readInt();
        trailIndex = in.readInt();
        trailX = in.readInt();
        trailY = in.readInt();
        velocityX = in.readInt();
        velocityY = in.readInt();
        in.close();
        gauge.setValue(100);
    }

    /**
     * Outside state 2 the base class handles showing. During play, unless paused, the loop is
     * revived: a live thread only has running set again, and otherwise a new thread starts. The
     * options label restarts its 3000 ms wait, and music either starts fresh or resumes.
     */
    public final void showNotify() {
        if (super.state != 2) {
            super.showNotify();
            return;
        }
        if (!super.paused) if (gameThread != null && gameThread.isAlive()) {
            if (gameThread.isAlive()) running = true;
        } else {
            gameThread = new Thread(this);
            running = true;
            gameThread.start();
        }
        optionsOffset = 0;
        optionsTimer = 0;

        if (currentTrack == -1) startTrack();
        else resumeTrack();
    }

    /**
     * Stops the music and clears running, so run() leaves its loop at the next check.
     */
    public final void hideNotify() {
        stopTrack();
        super.hideNotify();
        running = false;
    }

    /**
     * Adds a beam sample at the front of the ring. trailIndex moves backwards and wraps from -1 to
     * 63, overwriting the oldest sample.
     */
    private void pushTrailPoint(int x, int y, int color) {
        // trailOffset is the running total of elapsed milliseconds and serves as the timestamp of
        // each sample. A frame in which no time passed adds none, so consecutive samples differ in
        // time.
        if (frameDelta == 0) return;
        trailOffset += frameDelta;
        --trailIndex;

        if (trailIndex == -1) trailIndex = 63;
        particleState[trailIndex][0] = x;
        particleState[trailIndex][1] = y;
        particleState[trailIndex][2] = trailOffset;
        particleState[trailIndex][3] = color;
    }

    /**
     * Advances everything by frameDelta ms, in this order: speech bubble, status strips, options
     * slide, the board states 1, 2 and 3, the game-over sequence, beam, dance, ambient messages
     * and dancer pose. Because the state checks are separate ifs in sequence, a state change made
     * by one block is acted on by a later block in the same pass.
     */
    private void updateGame() {
        if (bubbleActive) {
            if (bubbleLoop) hookFrame ^= 1;

            // Text taller than the clip scrolls back and forth one line at a time, and the bubble image
            // is redrawn at each line shift.
            if (bubbleTextHeight > bubbleClipHeight) {
                // Scroll speed is fontHeight pixels per second in fixed point. At frameScale 33
                // with fontHeight 12, scrollOffset changes by 396, about 0.39 pixel.
                scrollOffset += scrollDirection * fontHeight * frameScale;

                // Keeps scrollOffset between minus one line step and zero. Each whole line crossed
                // moves into scrollLine, and the text image is redrawn at the new line.
                while (scrollOffset > 0 || scrollOffset <= -(game.lineHeight + game.lineGap) << 10) {
                    scrollOffset -= scrollDirection * (game.lineHeight + game.lineGap) << 10;
                    scrollLine += scrollDirection;
                    redrawBubble();
                }

                // Reverses at the ends. Once the text's bottom rises above the clip bottom the
                // scroll turns downward, and once its top drops below the clip top the scroll
                // turns upward.
                if ((bubbleTextHeight << 10) + scrollLine * (game.lineHeight + game.lineGap << 10) + scrollOffset < bubbleClipHeight << 10) scrollDirection = 1;
                if (scrollLine * (game.lineHeight + game.lineGap << 10) + scrollOffset > 0) scrollDirection = -1;
            }

            // A duration of 0 keeps the bubble up until another message replaces it.
            if (bubbleDuration > 0) {
                bubbleElapsed += frameDelta;
                if (bubbleElapsed > bubbleDuration) {
                    bubbleDuration = 0;
                    bubbleElapsed = 0;
                    bubbleActive = false;
                }
            }
        }

        // Each strip advances one frame per DURATION_INDEX ms, carries the leftover time and wraps
        // at COUNT_INDEX. The loop catches up when frameDelta spans several frames. Null rows,
        // from bundle entries that are not strips, are skipped.
        for (int index = 0; index < statusCounters.length; index++) {
            if (statusCounters[index] != null) {
                statusCounters[index][TIME_INDEX] += frameDelta;

                for (; statusCounters[index][TIME_INDEX] > statusCounters[index][DURATION_INDEX]; statusCounters[index][TIME_INDEX] -= statusCounters[index][DURATION_INDEX]) {
                    statusCounters[index][FRAME_INDEX]++;
                    if (statusCounters[index][FRAME_INDEX] >= statusCounters[index][COUNT_INDEX]) statusCounters[index][FRAME_INDEX] = 0;
                }
            }
        }

        // The options label waits 3000 ms, then slides out at one label width per second. Once its
        // offset passes its width it is pinned fully out, and optionsTimer -1 stops both phases.
        if (optionsTimer > -1) if (optionsTimer > 3000) {
            optionsOffset += optionsDirection * optionsBaseWidth * frameScale;

            if (Math.abs(optionsOffset >> 10) > optionsWidth) {
                optionsOffset = optionsDirection * optionsWidth << 10;
                optionsTimer = -1;
            }
        } else optionsTimer += frameDelta;
        // State 1 counts idle time and the countdown, then applies the queued moves and at most
        // one rotation. Whenever the state is not 1 at the start of a pass, all requests are
        // discarded instead.
        if (gameState == 1) {
            idleTimer += frameDelta;
            boolean playing = true;
            // Every pass in state 1 resets the combo, so combos count only the matches within one
            // falling and clearing cascade.
            comboCount = 0;
            moveCountdownMs += frameDelta;

            if (moveCountdownMs >= 1000) {
                moveCountdownMs -= 1000;
                movesLeft--;
                leftBubbleDirty = true;
                leftBubbleOffsetY = 0;

                // Thresholds are thirds of the level's start count. Difficulty 0 at level 0 starts
                // at 30, so below 20 the dance becomes style 1 and below 10 style 0, with the
                // counter lowered by a quarter and then by half its height.
                if (movesLeft < (startCountByLevel[difficulty] - levelNumber) / 3) {
                    nextDanceStyle = 0;
                    leftBubbleOffsetY = leftBubbleHeight / 2;
                } else if (movesLeft < (startCountByLevel[difficulty] - levelNumber) / 3 * 2) {
                    nextDanceStyle = 1;
                    leftBubbleOffsetY = leftBubbleHeight / 4;
                }

                // In difficulty 1, running out raises the level and pushes a new top row. A filled
                // top-row cell means game over, which no match in the pushed row cancels.
                if (movesLeft == 0) if (difficulty == 1) {
                    // The level rises, capped at 99, and the countdown refills to start minus
                    // level, floored by minCountByLevel. The board enters state 3 so the pushed
                    // row falls.
                    levelNumber++;
                    if (levelNumber > 99) levelNumber = 99;
                    levelDirty = true;
                    movesLeft = startCountByLevel[difficulty] - levelNumber;
                    if (movesLeft < minCountByLevel[difficulty]) movesLeft = minCountByLevel[difficulty];
                    leftBubbleDirty = true;
                    moveCountdownMs = 0;
                    gameState = 3;
                    boolean topFilled = false;

                    // Each empty top cell gets a random tile. It falls if the cell below is empty;
                    // it copies the flags and timer of a falling tile below so both drop in step;
                    // otherwise it is checked for matches where it sits.
                    for (int column = 0; column < 6; column++) {
                        if (grid[column] == -1) {
                            grid[column] = randomInt(8);
                            if (grid[column + 6] == -1) grid[column] |= 0x200;
                            else if ((grid[column + 6] & 0x200) > 0) grid[column] |= grid[column + 6] & ~0xff;
                            else checkMatchAt(column, 0, column);
                        } else topFilled = true;
                    }
                    // No input is taken on this pass, and the push is signalled by vibration.
                    playing = false;
                    vibrate(50, 500);
                    if (topFilled) startGameOver();
                } else startGameOver();
            }

            // Moves are clamped to the board: pieceRow stays 0 to 8 and leftCol 0 to 2. A blocked
            // move still consumes its request.
            if (playing) {
                if (upRequested) {
                    if (pieceRow > 0) pieceRow--;
                    upRequested = false;
                    idleTimer = 0;
                }
                if (downRequested) {
                    if (pieceRow + 2 < 10) pieceRow++;
                    downRequested = false;
                    idleTimer = 0;
                }
                if (leftRequested) {
                    if (leftCol > 0) leftCol--;
                    leftRequested = false;
                    idleTimer = 0;
                }
                if (rightRequested) {
                    if (leftCol + 4 < 6) leftCol++;
                    rightRequested = false;
                    idleTimer = 0;
                }
                // Rotation lifts the block's tiles out of the grid and enters state 2. The else-if
                // chain applies one rotation per pass; any other rotation flag set at the same
                // time is cleared on the next pass, since the state is then no longer 1.
                if (key1Pressed) {
                    selectLeftPattern(0);

                    key1Pressed = false;
                    gameState = 2;
                    idleTimer = 0;
                } else if (key7Pressed) {
                    selectLeftPattern(1);

                    key7Pressed = false;
                    gameState = 2;
                    idleTimer = 0;
                } else if (key9Pressed) {
                    selectRightPattern(0);

                    key9Pressed = false;
                    gameState = 2;
                    idleTimer = 0;
                } else if (key3Pressed) {
                    selectRightPattern(1);
                    key3Pressed = false;
                    gameState = 2;
                    idleTimer = 0;
                } else if (bothLeftPressed) {
                    selectLeftPattern(0);
                    selectRightPattern(0);

                    bothLeftPressed = false;
                    gameState = 2;
                    idleTimer = 0;
                } else if (bothRightPressed) {
                    selectLeftPattern(1);
                    selectRightPattern(1);

                    bothRightPressed = false;
                    gameState = 2;
                    idleTimer = 0;
                }
            }
        } else clearInputFlags();
        // In state 2, after 250 ms the lifted tiles are written back in shuffled order, and
        // settlePiece then drops or matches each cell.
        if (gameState == 2) {
            moveTimer += frameDelta;
            if (moveTimer >= 250) {
                int cell;
                int cellIndex;

                if (leftPieceHeld) {
                    cell = pieceRow * 6 + leftCol;

                    cellIndex = 0;
                    for (int row = 0; row < 2; row++) {
                        for (int col = 0; col < 2; col++) {
                            // Slot cellIndex receives the lifted tile named by shuffleOrder. cell
                            // += 4 steps from the block's second column to its first column in the
                            // next row (6 - 2).
                            grid[cell] = leftPieceTiles[shuffleOrder[leftPatternIndex][cellIndex]];
                            cell++;
                            cellIndex++;
                        }
                        cell += 4;
                    }
                }

                if (rightPieceHeld) {
                    cell = pieceRow * 6 + leftCol + 2;

                    cellIndex = 0;
                    for (int row = 0; row < 2; row++) {
                        for (int col = 0; col < 2; col++) {
                            grid[cell] = rightPieceTiles[shuffleOrder[rightPatternIndex][cellIndex]];
                            cell++;
                            cellIndex++;
                        }
                        cell += 4;
                    }
                }
                // Set before settlePiece so that settlePiece and checkMatchAt can move the board
                // to state 3; if nothing falls or clears, it stays in state 1.
                gameState = 1;
                if (leftPieceHeld) settlePiece(leftCol, pieceRow);
                if (rightPieceHeld) settlePiece(leftCol + 2, pieceRow);
                leftPieceHeld = false;
                rightPieceHeld = false;
            }
        }

        int row;
        int col;
        // State 3 scans from the bottom up, so a tile moved down a row is not reached again in the
        // same pass. The board returns to state 1 only after a pass in which no tile was falling,
        // clearing or newly spawned.
        if (gameState == 3) {
            boolean settled = true;
            int cell = 59;

            for (row = 9; row > -1; row--)
                for (col = 5; col > -1; col--, cell--) {
                    if (grid[cell] != -1 && (grid[cell] & 0x200) > 0) {
                        // The elapsed ms in bits 16 to 27 grows each pass. Past 150 ms the tile
                        // steps down a row and keeps the remainder, since 9830400 is 150 << 16: at
                        // 160 ms, 10 ms carries toward the next step.
                        grid[cell] += frameDelta << 16;

                        if ((grid[cell] & 0xfff0000) >> 16 > 150) {
                            grid[cell] -= 9830400;
                            grid[cell + 6] = grid[cell];
                            grid[cell] = -1;

                            // The tile lands on the bottom row or on a tile that is neither empty
                            // nor falling. Landing strips its flags and timer and checks for
                            // matches.
                            if (cell + 6 + 6 >= 60 || grid[cell + 6 + 6] != -1 && (grid[cell + 6 + 6] & 0x200) == 0) {
                                grid[cell + 6] &= 0xff;
                                checkMatchAt(col, row + 1, cell + 6);
                            }
                        }
                        settled = false;
                    }
                    if (grid[cell] != -1 && (grid[cell] & 0x100) > 0) {
                        // Each 150 ms advances the clear frame in bits 28 to 31 (268435456 is 1 <<
                        // 28). Frames 0, 1 and 2 show for 150 ms each; then the cell empties and
                        // the plain tiles above it start falling.
                        grid[cell] += frameDelta << 16;

                        if ((grid[cell] & 0xfff0000) >> 16 > 150) {
                            grid[cell] -= 9830400;
                            grid[cell] += 268435456;
                            if ((grid[cell] & 0xf0000000) >> 28 >= 3) {
                                grid[cell] = -1;
                                if (row > 0) dropColumn(row - 1, cell - 6);
                            }
                        }
                        settled = false;
                    }
                    // Difficulty 0 refills empty top-row cells with random tiles, which fall or
                    // match as in the difficulty 1 row push; such a pass does not count as
                    // settled.
                    if (difficulty == 0 && row == 0 && grid[cell] == -1) {
                        grid[cell] = randomInt(8);

                        if (grid[cell + 6] == -1) grid[cell] |= 0x200;
                        else if ((grid[cell + 6] & 0x200) > 0) grid[cell] |= grid[cell + 6] & ~0xff;
                        else checkMatchAt(col, row, cell);
                        settled = false;
                    }
                }
            if (settled) gameState = 1;
        }

        // Game over: the first line appears at 5000 ms and the next four follow 2000 ms apart.
        // stateTimer is pinned at each step value so the next branch starts from there. At 16000
        // running is cleared, and run() then fires the exit command.
        if (gameState == 4) if (stateTimer < 5000) {
            stateTimer += frameDelta;

            if (stateTimer >= 5000) {
                stateTimer = 5000;
                messageText = super.messages[22];
                messageText = wrapText(messageText, screenWidth - game.margin);
            }
        } else if (stateTimer < 7000) {
            stateTimer += frameDelta;

            if (stateTimer >= 7000) {
                stateTimer = 7000;
                // Appends the score line from messages[23], with digits written through
                // game.numberStrings, and wraps the whole text again to the screen width minus the
                // margin.
                messageText = messageText + game.separator + DialogCanvas.formatMessage(super.messages[23], super.messages[0],
                        toDigits("" + super.score, game.numberStrings));

                messageText = wrapText(messageText, screenWidth - game.margin);
            }
        } else if (stateTimer < 9000) {
            stateTimer += frameDelta;
            if (stateTimer >= 9000) {
                stateTimer = 9000;
                messageText = messageText + game.separator + DialogCanvas.formatMessage(super.messages[24], super.messages[0],
                        toDigits("" + clearCount, game.numberStrings));

                messageText = wrapText(messageText, screenWidth - game.margin);
            }
        } else if (stateTimer < 11000) {
            stateTimer += frameDelta;
            if (stateTimer >= 11000) {
                stateTimer = 11000;
                messageText = messageText + game.separator + DialogCanvas.formatMessage(super.messages[25], super.messages[0],
                        toDigits("" + maxCombo, game.numberStrings));

                messageText = wrapText(messageText, screenWidth - game.margin);
            }
        } else if (stateTimer < 13000) {
            stateTimer += frameDelta;
            if (stateTimer >= 13000) {
                stateTimer = 13000;
                messageText = messageText + game.separator + DialogCanvas.formatMessage(super.messages[26], super.messages[0],
                        toDigits("" + levelNumber, game.numberStrings));

                messageText = wrapText(messageText, screenWidth - game.margin);
            }
        } else if (stateTimer < 16000) {
            stateTimer += frameDelta;
            if (stateTimer >= 16000) {
                stateTimer = 16000;
                running = false;
            }
        }

        // The phase r is waveTime * 2 modulo 1024, fed into the parabola 4r(r - 1024) >> 10, which
        // is 0 at both ends and -1024 at r = 512; alternate halves flip the sign. At waveTime 128,
        // r is 256 and waveOffset is -768.
        waveTime += frameDelta;

        row = waveTime * 2 & 0x3ff;
        if ((waveTime * 2 & 0x400) > 0) waveOffset = -4 * row * (row - 1024) >> 10;
        else waveOffset = 4 * row * (row - 1024) >> 10;
        col = 0;
        int yOffset = 0;

        // Modes 1 and 2 move horizontally with a vertical wobble of up to one cellHeight; modes 0
        // and 2 move vertically with a horizontal wobble of up to one cellWidth. The local col is
        // reused here as the x wobble.
        if (trailMode == 1 || trailMode == 2) {
            trailX += velocityX * frameScale >> 10;
            yOffset = waveOffset * cellHeight;
        }

        if (trailMode == 0 || trailMode == 2) {
            trailY += velocityY * frameScale >> 10;
            col = waveOffset * cellWidth;
        }
        pushTrailPoint(trailX + col, trailY + yOffset, trailColor);

        // Velocity is pointed back inside whenever the position leaves the bounds, so an overshoot
        // of one frame is corrected on the next.
        if (trailX < boundsX) velocityX = speedX;
        if (trailX > boundsX + boundsWidth) velocityX = -speedX;
        if (trailY < boundsY) velocityY = speedY;
        if (trailY > boundsY + boundsHeight) velocityY = -speedY;
        trailTimer += frameDelta;

        // Every 5000 ms a new mode and colour are picked. Older samples keep their own colours, so
        // the trail changes colour gradually.
        if (trailTimer >= 5000) {
            trailTimer -= 5000;
            trailMode = randomInt(3);
            trailColor = palette[randomInt(5)];
        }
        frameTimer += frameDelta;

        // When a dance's last frame ends, the queued style takes over. Going from style 3 or 4
        // back to style 2 resumes style 2 at frame 2 rather than frame 0.
        if (frameTimer >= frameDurations[danceStyle]) {
            frameTimer -= frameDurations[danceStyle];
            danceFrame++;

            if (danceFrame == frameCounts[danceStyle]) {
                if (danceStyle != 3 && danceStyle != 4 || nextDanceStyle != 2) danceFrame = 0;
                else danceFrame = 2;
                danceStyle = nextDanceStyle;
                nextDanceStyle = 2;
            }
        }
        ambientTimer += frameDelta;

        // Every 4000 ms, with no bubble shown and outside game over, a random message from the
        // tier matching the countdown shows for 3000 ms: messages 8 to 10 below a third, 5 to 7
        // below two thirds, and 2 to 4 otherwise.
        if (ambientTimer >= 4000) {
            ambientTimer -= 4000;
            if (!bubbleActive && gameState != 4) {
                if (movesLeft < (startCountByLevel[difficulty] - levelNumber) / 3) showMessage(super.messages[8 + randomInt(3)], 3000, false);
                else if (movesLeft < (startCountByLevel[difficulty] - levelNumber) / 3 * 2) showMessage(super.messages[5 + randomInt(3)], 3000, false);
                else showMessage(super.messages[2 + randomInt(3)], 3000, false);
                ambientTimer -= 3000;
            }
        }
        // The background dancer alternates between two poses every 400 ms.
        poseTimer += frameDelta;

        if (poseTimer >= 400) {
            poseTimer = 0;
            dancerPose++;
            if (dancerPose == 2) dancerPose = 0;
        }
        // Toggles every update, so a low countdown blinks at half the update rate.
        blinkState = !blinkState;
    }

    /**
     * Enters state 4 with a fresh timer, requests dance style 0 and shows one of messages 17 to
     * 19.
     */
    private void startGameOver() {
        stateTimer = 0;
        gameState = 4;
        nextDanceStyle = 0;
        showMessage(super.messages[17 + randomInt(3)], 3000, false);
        vibrate(50, 1000);
    }

    /**
     * Called once for each matched run of three or more tiles. It adds 100 * (levelNumber + 1) *
     * comboCount to the score, so the third match of a cascade at level 2 adds 900.
     */
    private void onScoreMatch() {
        incrementCombo();
        clearCount++;
        if (clearCount > 999) clearCount = 999;
        clearsDirty = true;
        nextDanceStyle = 3;

        // A new bubble replaces an active one only after that one has been up for 1000 ms; showing
        // it also delays the ambient messages by 3000 ms.
        if (!bubbleActive || bubbleElapsed > 1000) {
            if (randomInt(2) == 0) {
                if (comboCount > 1) showMessage(super.messages[14 + randomInt(3)], 3000, false);
                else showMessage(super.messages[11 + randomInt(3)], 3000, false);
            } else showMessage(super.messages[2 + randomInt(3)], 3000, false);
            ambientTimer -= 3000;
        }
        super.score += 100 * (levelNumber + 1) * comboCount;
        if (super.score > 9999999) super.score = 9999999;
        scoreDirty = true;

        // Difficulty 0 levels up every five clears, and each match refills the countdown: 12
        // clears give level 2 and a countdown of 28.
        if (difficulty == 0) {
            if (levelNumber != clearCount / 5) levelDirty = true;
            levelNumber = clearCount / 5;
            if (levelNumber > 99) levelNumber = 99;
            movesLeft = startCountByLevel[difficulty] - levelNumber;
            if (movesLeft < minCountByLevel[difficulty]) movesLeft = minCountByLevel[difficulty];
            leftBubbleDirty = true;
            moveCountdownMs = 0;
        }
        vibrate(50, 300);
    }

    /**
     * Two or more matches in one cascade request dance style 4.
     */
    private void incrementCombo() {
        comboCount++;
        if (comboCount > 1) nextDanceStyle = 4;
        maxCombo = Math.max(maxCombo, comboCount);
    }

    /**
     * Runs after a rotation over the 2x2 block at col, row. A plain tile with an empty cell below
     * starts falling, and so do the plain tiles above it; otherwise it is checked for matches. An
     * empty cell lets the plain tiles above fall into it, while flagged tiles are left alone.
     */
    private void settlePiece(int col, int row) {
        int cell = row * 6 + col;
        for (int r = row; r < row + 2; r++) {
            for (int c = col; c < col + 2; c++) {
                if (grid[cell] != -1) {
                    if ((grid[cell] & ~0xff) == 0) if (r < 9 && grid[cell + 6] == -1) {
                        grid[cell] |= 0x200;
                        if (r > 0) dropColumn(r - 1, cell - 6);
                        gameState = 3;
                    } else checkMatchAt(c, r, cell);
                } else if (r > 0) dropColumn(r - 1, cell - 6);
                cell++;
            }
            cell += 4;
        }
    }

    /**
     * Finds the horizontal run and then the vertical run of tiles equal to the one at cell. Each
     * run of three or more is marked clearing, with its type kept and 0x100 set, is scored once
     * and moves the board to state 3. The group holds col, row, cell and the value read before
     * either marking, so a tile at the crossing of both runs scores twice.
     */
    private void checkMatchAt(int col, int row, int cell) {
        int[] group = {col, row, cell, grid[cell]};

        Vector pairMatches = new Vector(10);
        pairMatches.addElement(group);
        collectConnected(pairMatches, group, pairNeighborDeltas);

        if (pairMatches.size() >= 3) {
            for (int index = 0; index < pairMatches.size(); index++) {
                int[] member = (int[]) pairMatches.elementAt(index);
                grid[member[2]] = grid[member[2]] & 255 | 256;
            }
            onScoreMatch();
            gameState = 3;
        }

        Vector gridMatches = new Vector(10);
        gridMatches.addElement(group);
        collectConnected(gridMatches, group, gridNeighborDeltas);

        if (gridMatches.size() >= 3) {
            for (int index = 0; index < gridMatches.size(); index++) {
                int[] member = (int[]) gridMatches.elementAt(index);
                grid[member[2]] = grid[member[2]] & 255 | 256;
            }
            onScoreMatch();
            gameState = 3;
        }
    }

    /**
     * Walks up from row and cell, setting the falling flag on each plain tile. The first empty or
     * flagged cell ends the walk by setting row to 0; an empty cell counts as flagged because -1
     * has its upper bits set.
     */
    private void dropColumn(int row, int cell) {
        for (; row > -1; row--, cell -= 6) if ((grid[cell] & ~0xff) == 0) {
            grid[cell] |= 0x200;
            gameState = 3;
        } else {
            row = 0;
        }
    }

    /**
     * Extends a run depth-first. For each of the two directions in deltas, it adds the neighbour
     * if that cell is on the board, plain, not yet in matches and equal to the group's value, then
     * continues from it.
     */
    private void collectConnected(Vector matches, int[] group, int[] deltas) {
        for (int dir = 0; dir < 2; dir++) {
            int nextCol = group[0] + deltas[dir << 2];
            int nextRow = group[1] + deltas[(dir << 2) + 1];
            if (nextCol > -1 && nextCol < 6 && nextRow > -1 && nextRow < 10) {
                int nextCell = group[2] + deltas[(dir << 2) + 2] + deltas[(dir << 2) + 3];
                if (grid[nextCell] != -1 && (grid[nextCell] & ~0xff) == 0) {
                    boolean isNew = true;

                    for (int m = 0; m < matches.size(); m++)
                        if (((int[]) matches.elementAt(m))[2] == nextCell) isNew = false;
                    if (isNew && group[3] == grid[nextCell]) {
                        int[] newGroup = {nextCol, nextRow, nextCell, grid[nextCell]};
                        matches.addElement(newGroup);
                        collectConnected(matches, newGroup, deltas);
                    }
                }
            }
        }
    }

    /**
     * Lifts the left 2x2 block into leftPieceTiles in row-major order, empties its cells and
     * restarts the 250 ms rotation timer; state 2 writes the tiles back.
     */
    private void selectLeftPattern(int pattern) {
        leftPatternIndex = pattern;
        int cell = pieceRow * 6 + leftCol;

        int idx = 0;
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 2; col++) {
                leftPieceTiles[idx] = grid[cell];
                grid[cell] = -1;
                cell++;
                idx++;
            }
            cell += 4;
        }

        moveTimer = 0;
        leftPieceHeld = true;
    }

    /**
     * Does the same as selectLeftPattern for the block two columns to the right.
     */
    private void selectRightPattern(int pattern) {
        rightPatternIndex = pattern;
        int cell = pieceRow * 6 + leftCol + 2;

        int idx = 0;
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 2; col++) {
                rightPieceTiles[idx] = grid[cell];
                grid[cell] = -1;
                cell++;
                idx++;
            }
            cell += 4;
        }

        moveTimer = 0;
        rightPieceHeld = true;
    }

    private void clearInputFlags() {
        upRequested = false;
        downRequested = false;
        leftRequested = false;
        rightRequested = false;
        key1Pressed = false;
        key7Pressed = false;
        key9Pressed = false;
        key3Pressed = false;
        bothLeftPressed = false;
        bothRightPressed = false;
    }

    /**
     * Draws a whole frame, from the background through to the pause text, and then clears
     * repaintPending so run() can continue. Anchor 20 is TOP | LEFT and 17 is TOP | HCENTER.
     */
    public final void paintGame(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(backgroundImage, backgroundX, backgroundY, 20);
        graphics.drawImage(dancerImages[dancerPose], dancerDrawX, dancerDrawY, 20);

        if (gameState != 4) {
            int index = 0;

            // Draws ten beams from trailOriginX, trailOriginY to where the beam end was 100, 200
            // and so on up to 1000 ms ago. index keeps growing across steps, because each step
            // looks further back in time.
            int trailIdx = trailIndex & 0x3f;

            int trail = trailOffset;
            for (int step = 0; step < 10; step++) {
                trail -= 100;

                if (trail > 0) {
                    // Walks from the newest sample toward older ones until a sample is no newer
                    // than the target time, then interpolates toward the next newer sample.
                    // Samples at 900 and 1000 with a target of 950 give frac 512, the midpoint.
                    // Targets at or before time 0 predate the history and are skipped.
                    for (; trail < particleState[trailIdx][2] && index < 63; trailIdx = trailIndex + index & 0x3f) {
                        index++;
                    }
                    int prevIdx = trailIndex + index - 1 & 0x3f;
                    int px = particleState[trailIdx][0];
                    int py = particleState[trailIdx][1];

                    int frac = (trail - particleState[trailIdx][2] << 10) / (particleState[prevIdx][2] - particleState[trailIdx][2]);

                    int lx = px - ((px - particleState[prevIdx][0]) * frac >> 10);
                    int ly = py - ((py - particleState[prevIdx][1]) * frac >> 10);

                    graphics.setColor(particleState[trailIdx][3]);
                    graphics.drawLine(trailOriginX, trailOriginY, lx >> 10, ly >> 10);
                }
            }
        }

        // A frame whose image is missing falls back to the previous frame and that frame's offset
        // pair.
        if (danceImages[danceStyle][danceFrame] != null) {
            // danceOffsets holds (x, y) pairs, one pair per frame of each dance style.
            graphics.drawImage(danceImages[danceStyle][danceFrame], dancerX + danceOffsets[danceStyle][danceFrame << 1], dancerY + danceOffsets[danceStyle][(danceFrame << 1) + 1], 20);
        } else {
            graphics.drawImage(danceImages[danceStyle][danceFrame - 1], dancerX + danceOffsets[danceStyle][danceFrame - 1 << 1],
                    dancerY + danceOffsets[danceStyle][(danceFrame - 1 << 1) + 1], 20);
        }

        if (bubbleActive) {
            DialogCanvas.drawBubbleBackground(graphics, bubbleClipX, bubbleClipY, bubbleClipWidth, bubbleClipHeight);
            graphics.drawImage(speechBubbleHook, bubbleX, bubbleY, 20);

            // Text is drawn only while hookFrame is 1, clipped to the bubble and shifted by the
            // sub-line scrollOffset; the clip is then reset to the whole screen.
            if (hookFrame == 1) {
                graphics.setClip(bubbleClipX, bubbleClipY, bubbleClipWidth, bubbleClipHeight);
                graphics.drawImage(textBubbleImage, bubbleClipX, (scrollOffset >> 10) + bubbleClipY, 20);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        }

        // Highlights both 2x2 blocks.
        graphics.drawImage(highlightImage, boardX + leftCol * cellWidth + highlightOffsetX, boardY + pieceRow * cellHeight + highlightOffsetY, 20);
        graphics.drawImage(highlightImage, boardX + (leftCol + 2) * cellWidth + highlightOffsetX, boardY + pieceRow * cellHeight + highlightOffsetY, 20);

        int cellIdx = 0;

        for (int row = 0; row < 10; row++)
            for (int col = 0; col < 6; col++) {
                // Clearing tiles show the frame held in bits 28 to 31. Falling tiles are drawn
                // lower in proportion to their step progress: 75 of 150 ms with cellHeight 16
                // gives 8 pixels.
                if (grid[cellIdx] != -1) if ((grid[cellIdx] & 0x100) > 0)
                    graphics.drawImage(tileFrames[grid[cellIdx] & 0xff][(grid[cellIdx] & 0xf0000000) >> 28], boardX + col * cellWidth + cellOffsetX, boardY + row * cellHeight + cellOffsetY, 20);
                else if ((grid[cellIdx] & 0x200) > 0) {
                    int fallOffset = cellHeight * (((grid[cellIdx] & 0xfff0000) >> 16 << 10) / 150) >> 10;
                    graphics.drawImage(tileImages[grid[cellIdx] & 0xff], boardX + col * cellWidth + cellOffsetX, boardY + row * cellHeight + cellOffsetY + fallOffset, 20);
                } else
                    graphics.drawImage(tileImages[grid[cellIdx] & 0xff], boardX + col * cellWidth + cellOffsetX, boardY + row * cellHeight + cellOffsetY, 20);
                cellIdx++;
            }

        // During a rotation, progress runs from 0 to 1024 over 250 ms. Each lifted tile moves by
        // its swapOffsets entry times progress, and the frames shift likewise; a block that is not
        // rotating is drawn in place.
        if (gameState == 2) {
            int progress = (moveTimer << 10) / 250;

            int r;
            int c;

            if (leftPieceHeld) {
                cellIdx = 0;

                for (r = pieceRow; r < pieceRow + 2; r++) {
                    for (c = leftCol; c < leftCol + 2; c++) {
                        if (leftPieceTiles[cellIdx] != -1)
                            graphics.drawImage(tileImages[leftPieceTiles[cellIdx]], boardX + c * cellWidth + cellOffsetX + (swapOffsets[leftPatternIndex][cellIdx * 2] * progress >> 10),
                                    boardY + r * cellHeight + cellOffsetY + (swapOffsets[leftPatternIndex][cellIdx * 2 + 1] * progress >> 10), 20);
                        cellIdx++;
                    }
                }
                graphics.drawImage(leftPieceImage, boardX + leftCol * cellWidth + leftPieceOffsetX + (pieceShiftOffsets[leftPatternIndex][0] * progress >> 10),
                        boardY + pieceRow * cellHeight + leftPieceOffsetY + (pieceShiftOffsets[leftPatternIndex][1] * progress >> 10), 20);
            } else {
                graphics.drawImage(leftPieceImage, boardX + leftCol * cellWidth + leftPieceOffsetX, boardY + pieceRow * cellHeight + leftPieceOffsetY, 20);
            }
            if (rightPieceHeld) {
                cellIdx = 0;
                for (r = pieceRow; r < pieceRow + 2; r++)
                    for (c = leftCol + 2; c < leftCol + 2 + 2; c++) {
                        if (rightPieceTiles[cellIdx] != -1)
                            graphics.drawImage(tileImages[rightPieceTiles[cellIdx]], boardX + c * cellWidth + cellOffsetX + (swapOffsets[rightPatternIndex][cellIdx * 2] * progress >> 10),
                                    boardY + r * cellHeight + cellOffsetY + (swapOffsets[rightPatternIndex][cellIdx * 2 + 1] * progress >> 10), 20);
                        cellIdx++;
                    }
                graphics.drawImage(rightPieceImage, boardX + leftCol * cellWidth + rightPieceOffsetX - (pieceShiftOffsets[rightPatternIndex][0] * progress >> 10),
                        boardY + pieceRow * cellHeight + rightPieceOffsetY - (pieceShiftOffsets[rightPatternIndex][1] * progress >> 10), 20);
            } else {
                graphics.drawImage(rightPieceImage, boardX + leftCol * cellWidth + rightPieceOffsetX, boardY + pieceRow * cellHeight + rightPieceOffsetY, 20);
            }
        } else {

            graphics.drawImage(leftPieceImage, boardX + leftCol * cellWidth + leftPieceOffsetX, boardY + pieceRow * cellHeight + leftPieceOffsetY, 20);
            graphics.drawImage(rightPieceImage, boardX + leftCol * cellWidth + rightPieceOffsetX, boardY + pieceRow * cellHeight + rightPieceOffsetY, 20);
        }
        // After 10 s without input, arrows above and below each piece frame bob with waveOffset by
        // up to half their height.
        if (idleTimer > 10000 && gameState != 4) {

            graphics.drawImage(leftArrowImages[0], boardX + leftCol * cellWidth + leftPieceOffsetX - (arrowWidth - leftPieceImage.getWidth() >> 1),
                    boardY + pieceRow * cellHeight + leftPieceOffsetY - arrowHeight - (arrowHeight >> 1) - (arrowHeight * waveOffset >> 11), 20);
            graphics.drawImage(leftArrowImages[1], boardX + leftCol * cellWidth + leftPieceOffsetX - (arrowWidth - leftPieceImage.getWidth() >> 1),
                    boardY + pieceRow * cellHeight + leftPieceOffsetY + leftPieceImage.getHeight() + (arrowHeight >> 1) + (arrowHeight * waveOffset >> 11), 20);
            graphics.drawImage(rightArrowImages[0], boardX + leftCol * cellWidth + rightPieceOffsetX - (arrowWidth - rightPieceImage.getWidth() >> 1),
                    boardY + pieceRow * cellHeight + rightPieceOffsetY - arrowHeight - (arrowHeight >> 1) - (arrowHeight * waveOffset >> 11), 20);
            graphics.drawImage(rightArrowImages[1], boardX + leftCol * cellWidth + rightPieceOffsetX - (arrowWidth - rightPieceImage.getWidth() >> 1),
                    boardY + pieceRow * cellHeight + rightPieceOffsetY + rightPieceImage.getHeight() + (arrowHeight >> 1) + (arrowHeight * waveOffset >> 11), 20);
        }

        // Each counter is rendered into its own image only when dirty, digit by digit from the
        // highest place and right-aligned: clearCount 42 with place 100 draws 0, 4, 2.
        int place;
        if (clearsDirty) {
            clearsGraphics.setColor(0);
            clearsGraphics.fillRect(0, 0, clearsWidth, clearsHeight);
            place = 100;

            for (int index = 0; index < 3; index++) {
                clearsGraphics.drawImage(digitImages[clearCount / place % 10], clearsWidth - digitAdvance * 3 + digitAdvance * index, 0, 20);
                place /= 10;
            }
            clearsDirty = false;
        }

        if (leftBubbleDirty) {
            leftBubbleGraphics.setColor(0);
            leftBubbleGraphics.fillRect(0, 0, leftBubbleWidth, leftBubbleHeight);
            place = 10;

            for (int index = 0; index < 2; index++) {
                leftBubbleGraphics.drawImage(digitImages[movesLeft / place % 10], leftBubbleWidth - digitAdvance * 2 + digitAdvance * index, 0, 20);
                place /= 10;
            }
            leftBubbleDirty = false;
        }

        if (scoreDirty) {
            scoreGraphics.setColor(0);
            scoreGraphics.fillRect(0, 0, scoreWidth, scoreHeight);
            place = 1000000;

            for (int index = 0; index < 7; index++) {
                scoreGraphics.drawImage(digitImages[super.score / place % 10], digitAdvance * index, 0, 20);
                place /= 10;
            }
            scoreDirty = false;
        }

        if (levelDirty) {
            levelGraphics.setColor(0);
            levelGraphics.fillRect(0, 0, levelWidth, levelHeight);
            place = 10;

            for (int index = 0; index < 2; index++) {
                levelGraphics.drawImage(digitImages[levelNumber / place % 10], levelWidth - digitAdvance * 2 + digitAdvance * index, 0, 20);
                place /= 10;
            }
            levelDirty = false;
        }
        graphics.drawImage(linksBackgroundImage, centerX - (linksBackgroundImage.getWidth() >> 1), clearsHeight - linksBackgroundImage.getHeight() >> 1, 20);
        graphics.drawImage(clearsImage, centerX - (clearsWidth >> 1), 0, 20);
        graphics.drawImage(statusIconImages[1][statusCounters[1][FRAME_INDEX]], centerX - (clearsWidth >> 1), 0, 20);
        // The countdown display stays visible while above a third of the start count and blinks
        // with blinkState below that. Its bounce amplitude is leftBubbleOffsetY, so at offset 0 it
        // does not bob.
        if (movesLeft > (startCountByLevel[difficulty] - levelNumber) / 3 || blinkState) {
            graphics.drawImage(timerLevelBackground, leftBubbleWidth - timerLevelBackground.getWidth() >> 1,
                    (clearsHeight - linksBackgroundImage.getHeight() >> 1) + leftBubbleOffsetY + (leftBubbleOffsetY * waveOffset >> 10), 20);
            graphics.drawImage(leftBubbleImage, 0, leftBubbleOffsetY + (leftBubbleOffsetY * waveOffset >> 10), 20);
            graphics.drawImage(statusIconImages[0][statusCounters[0][FRAME_INDEX]], 0, leftBubbleOffsetY + (leftBubbleOffsetY * waveOffset >> 10), 20);
        }
        // If the space under the board is shorter than the score background, the score sits in the
        // right half at the board's bottom edge; otherwise it is centred at the screen bottom.
        if (screenHeight - (boardY + boardPixelHeight) < scoreBackground.getHeight()) {
            graphics.drawImage(scoreBackground, centerX + (centerX - scoreBackground.getWidth() >> 1) - 1,
                    boardY + boardPixelHeight - scoreHeight - (scoreBackground.getHeight() - scoreHeight >> 1), 20);
            graphics.drawImage(scoreImage, centerX + (centerX - scoreWidth >> 1), boardY + boardPixelHeight - scoreHeight, 20);
        } else {
            graphics.drawImage(scoreBackground, centerX - (scoreBackground.getWidth() >> 1) - 1, screenHeight - scoreBackground.getHeight() + 1, 20);
            graphics.drawImage(scoreImage, centerX - (scoreWidth >> 1), screenHeight - scoreBackground.getHeight() + (scoreBackground.getHeight() - scoreHeight >> 1) + 1, 20);
        }
        graphics.drawImage(levelBarImage, (levelWidth - levelBarImage.getWidth() >> 1) + screenWidth - levelWidth, levelHeight - levelBarImage.getHeight() >> 1, 20);
        graphics.drawImage(levelImage, screenWidth - levelWidth, 0, 20);
        graphics.drawImage(statusIconImages[2][statusCounters[2][FRAME_INDEX]], screenWidth - levelWidth, 0, 20);
        // A second match in a cascade shows messages[20]; later matches show messages[21] with
        // comboCount - 1.
        if (comboCount == 2) {
            drawText(graphics, super.messages[20], game.glyphImages, centerX + centerX / 2, centerY - game.lineHeight / 2, 17, true, true, true);
        } else if (comboCount > 2)
            drawText(graphics,
                    DialogCanvas.formatMessage(super.messages[21], super.messages[0],
                            toDigits("" + (comboCount - 1), game.numberStrings)),
                    game.glyphImages, centerX + centerX / 2, centerY - game.lineHeight / 2, 17, true, true, true);
        if (gameState == 4 && messageText != null)
            drawText(graphics, messageText, game.glyphImages, centerX, centerY - (game.lineHeight * 4 - game.lineGap * 3), 17, true, true, true);
        // The options label is drawn shifted by the whole-pixel part of optionsOffset.
        graphics.drawImage(optionsImage, optionsX + (optionsOffset >> 10), screenHeight - optionsHeight, 20);
        if (super.paused) drawText(graphics, super.messages[1], game.glyphImages, centerX, centerY - game.lineHeight / 2, 17, true, true, true);
        fpsCounter++;
        repaintPending = false;
    }

    /**
     * Outside state 2 the base class paints; in state 2 paintGame draws the game.
     */
    public final void paint(Graphics graphics) {
        if (super.state != 2) {
            super.paint(graphics);
            return;
        }
        paintGame(graphics);
    }

    /**
     * Game loop: after a one-second pause, each pass clamps frameDelta, updates, repaints and
     * sleeps in 33 ms steps until paintGame has run or running is cleared. When the loop ends
     * after a finished game-over sequence, the exit command goes to the listener; after hideNotify
     * it just returns.
     */
    public final void run() {
        if (super.state != 2) {
            super.run();
            return;
        }
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException ex) {
        }
        lastFrameMillis = System.currentTimeMillis();
        lastSecondMillis = System.currentTimeMillis();

        while (running) {
            frameDelta = (int) (System.currentTimeMillis() - lastFrameMillis);
            if (frameDelta > 100) frameDelta = 100;
            frameScale = (frameDelta << 10) / 1000;
            lastFrameMillis = System.currentTimeMillis();

            // Resets the frame counter once per second of wall time.
            if (lastFrameMillis - lastSecondMillis > 1000L) {
                lastSecondMillis += 1000L;
                fpsCounter = 0;
            }
            updateGame();
            frameElapsed = (int) (System.currentTimeMillis() - lastFrameMillis);

            if (running) {
                repaintPending = true;
                repaint();
                try {
                    for (; repaintPending && running; Thread.sleep(33L)) {
                    }
                } catch (InterruptedException ex) {
                }
            }
        }

        if (gameState == 4 && stateTimer >= 16000) super.listener.commandAction(super.exitCommand, this);
    }

    /**
     * Loads and lays out every image. Grid bundle entries 0 to 7 are tile types, 8 and 9 clear
     * frames, 10 the highlight, 11 and 12 piece frames, and 13 to 16 arrows. The gauge runs 0 to
     * 20 and 20 to 40 for the two bundles, 50 after the poses and up to 89 over the 40 dance
     * frames. A failure is printed and the remaining loading is skipped.
     */
    private void loadAssets(Gauge gauge) {
        try {
            Image[][] images = (Image[][]) loadImageBundle(getClass().getResourceAsStream("/griditems.bsw"), gauge, 0, 20)[0];

            Object[] statusBundle = loadImageBundle(getClass().getResourceAsStream("/statuselements.bsw"), gauge, 20, 40);

            statusIconImages = (Image[][]) statusBundle[0];
            statusCounters = (int[][]) statusBundle[1];
            tileImages = new Image[8];
            tileFrames = new Image[8][3];

            for (int tile = 0; tile < 8; tile++) {
                tileImages[tile] = images[tile][0];
                tileFrames[tile][0] = tileImages[tile];
                for (int frame = 1; frame < 3; frame++) {
                    tileFrames[tile][frame] = images[8 + frame - 1][0];
                }
            }
            tileWidth = tileImages[0].getWidth();
            tileHeight = tileImages[0].getHeight();
            cellWidth = tileWidth + 1;
            cellHeight = tileHeight + 1;
            cellOffsetX = 1;
            cellOffsetY = 1;
            boardPixelWidth = cellWidth * 6;
            boardPixelHeight = cellHeight * 10;
            // Centres the board in the left half and vertically; it is later pushed down to clear
            // the timer background.
            boardX = (centerX - boardPixelWidth) / 2;
            boardY = (screenHeight - boardPixelHeight) / 2;
            highlightImage = images[10][0];
            highlightWidth = highlightImage.getWidth();
            highlightHeight = highlightImage.getHeight();
            highlightOffsetX = (cellWidth * 2 - highlightWidth) / 2;
            highlightOffsetY = (cellHeight * 2 - highlightHeight) / 2;
            swapOffsets = new int[][]{{cellWidth, 0, 0, cellHeight, 0, -cellHeight, -cellWidth, 0}, {0, cellHeight, -cellWidth, 0, cellWidth, 0, 0, -cellHeight}};
            leftPieceImage = images[11][0];
            rightPieceImage = images[12][0];
            leftPieceOffsetX = -leftPieceImage.getWidth() / 3;
            leftPieceOffsetY = cellHeight - leftPieceImage.getHeight() / 2;
            rightPieceOffsetX = cellWidth * 2 * 2 - leftPieceImage.getWidth() + leftPieceImage.getWidth() / 3;
            rightPieceOffsetY = cellHeight - leftPieceImage.getHeight() / 2;
            pieceShiftOffsets = new int[][]{{0, -cellHeight}, {0, cellHeight}};
            leftArrowImages = new Image[]{images[13][0], images[14][0]};
            rightArrowImages = new Image[]{images[15][0], images[16][0]};
            arrowWidth = leftArrowImages[0].getWidth();
            arrowHeight = leftArrowImages[0].getHeight();
            backgroundImage = Image.createImage("/bg.png");
            backgroundX = (screenWidth - backgroundImage.getWidth()) / 2;
            backgroundY = (screenHeight - backgroundImage.getHeight()) / 2;
            dancerImages = new Image[2];

            for (int index = 0; index < 2; index++) {
                dancerImages[index] = Image.createImage("/dancers_0" + index + ".png");
                dancerMaxWidth = Math.max(dancerMaxWidth, dancerImages[index].getWidth());
                dancerMaxHeight = Math.max(dancerMaxHeight, dancerImages[index].getHeight());
            }
            gauge.setValue(50);
            dancerDrawX = centerX + (centerX - dancerMaxWidth) / 2;
            dancerDrawY = (screenHeight - dancerMaxHeight) / 2 + dancerMaxHeight / 6;
            danceImages = new Image[5][];

            for (int style = 0; style < 5; style++) {
                danceImages[style] = new Image[frameCounts[style]];
                for (int frame = 0; frame < frameCounts[style]; frame++) {
                    danceImages[style][frame] = Image.createImage("/d_0" + style + "_0" + frame + ".png");
                    gauge.setValue(50 + style * 8 + frame);
                }
            }
            dancerX = centerX + (centerX - 75) / 2;
            dancerY = (screenHeight - 75) / 2 + 18;
            linksBackgroundImage = Image.createImage("/linksbackground.png");
            // Each counter image holds its status icon width, one pixel and room for its digits.
            // The digits are right-aligned, and the icon is drawn over the left part each frame.
            clearsWidth = statusIconImages[1][0].getWidth() + 1 + digitAdvance * 3;
            clearsHeight = Math.max(digitHeight, statusIconImages[1][0].getHeight());
            clearsImage = Image.createImage(clearsWidth, clearsHeight);
            clearsGraphics = clearsImage.getGraphics();
            clearsDirty = true;
            timerLevelBackground = Image.createImage("/timerlevelbackground.png");
            leftBubbleWidth = statusIconImages[0][0].getWidth() + 1 + digitAdvance * 2;
            leftBubbleHeight = Math.max(digitHeight, statusIconImages[0][0].getHeight());
            leftBubbleImage = Image.createImage(leftBubbleWidth, leftBubbleHeight);
            leftBubbleGraphics = leftBubbleImage.getGraphics();
            leftBubbleDirty = true;
            scoreBackground = Image.createImage("/scorebackground.png");
            scoreWidth = digitAdvance * 7;
            scoreHeight = digitHeight;

            scoreImage = Image.createImage(scoreWidth, scoreHeight);
            scoreGraphics = scoreImage.getGraphics();
            scoreDirty = true;

            levelBarImage = timerLevelBackground;

            levelWidth = statusIconImages[2][0].getWidth() + 1 + digitAdvance * 2;
            levelHeight = Math.max(digitHeight, statusIconImages[2][0].getHeight());

            levelImage = Image.createImage(levelWidth, levelHeight);
            levelGraphics = levelImage.getGraphics();
            levelDirty = true;

            boardY = Math.max(boardY, timerLevelBackground.getHeight());
            // Bubble text area: the right half minus the margin across, three lines and four gaps
            // high. The text image holds four full line steps.
            bubbleClipWidth = centerX - game.margin;
            bubbleClipHeight = game.lineHeight * 3 + game.lineGap * 4;
            textBubbleHeight = (game.lineHeight + game.lineGap) * 4;
            textBubbleImage = Image.createImage(bubbleClipWidth, textBubbleHeight);
            textBubbleGraphics = textBubbleImage.getGraphics();
            bubbleClipX = screenWidth - bubbleClipWidth - game.margin / 2;
            bubbleClipY = boardY;

            optionsImage = Image.createImage("/Options.png");
            optionsWidth = optionsImage.getWidth();
            optionsHeight = optionsImage.getHeight();
            optionsX = 0;
            optionsDirection = -1;

            if (super.leftSoftKey == -7) {
                optionsX = screenWidth - optionsImage.getWidth();
                optionsDirection = 1;
            }
            optionsBaseWidth = optionsWidth;
            speechBubbleHook = Image.createImage("/speechbubblehook.png");
            bubbleX = bubbleClipX + bubbleClipWidth - speechBubbleHook.getWidth();
            bubbleY = bubbleClipY + bubbleClipHeight;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.gc();
        System.out.println(Runtime.getRuntime().freeMemory());
    }

    /**
     * Drops image references so they can be collected, only when backgroundImage shows assets are
     * loaded. startLevel or restoreState must run again before painting.
     */
    public final void unloadResources() {
        if (backgroundImage != null) {
            backgroundImage = null;

            for (int tile = 0; tile < 8; tile++) {
                tileImages[tile] = null;
                for (int frame = 0; frame < 3; frame++) {
                    tileFrames[tile][frame] = null;
                }
                tileFrames[tile] = null;
            }
            tileImages = null;
            tileFrames = null;
            highlightImage = null;
            leftPieceImage = null;
            rightPieceImage = null;
            for (int index = 0; index < 2; index++) {
                leftArrowImages[index] = null;
                rightArrowImages[index] = null;
            }
            leftArrowImages = null;
            rightArrowImages = null;
            for (int style = 0; style < 5; style++) {
                for (int frame = 0; frame < frameCounts[style]; frame++) {
                    danceImages[style][frame] = null;
                }
                danceImages[style] = null;
            }
            danceImages = null;
            for (int index = 0; index < 2; index++) {
                dancerImages[index] = null;
            }
            dancerImages = null;
            for (int index = 0; index < statusIconImages.length; index++) {
                for (int column = 0; column < statusIconImages[index].length; column++) {
                    statusIconImages[index][column] = null;
                }
                statusIconImages[index] = null;
            }
            statusIconImages = null;
            clearsImage = null;
            leftBubbleImage = null;
            scoreImage = null;
            levelImage = null;
            linksBackgroundImage = null;
            timerLevelBackground = null;
            scoreBackground = null;
            levelBarImage = null;
            speechBubbleHook = null;
            textBubbleImage = null;
            optionsImage = null;
        }
        System.gc();
        System.out.println(Runtime.getRuntime().freeMemory());
    }

    public final void dispose() {
        releaseTrack();
        System.gc();
        System.out.println(Runtime.getRuntime().freeMemory());
    }

    /**
     * False only during the game-over sequence.
     */
    public final boolean isPlaying() {
        return gameState != 4;
    }

    /**
     * Sets request flags only during play and when not paused. Game actions and number keys are
     * both checked, so a key matching both sets both. Keys 2, 4, 6 and 8 move; 1 and 7 rotate the
     * left block with patterns 0 and 1; 9 and 3 rotate the right block; star and pound rotate both
     * with pattern 0 and 1.
     */
    public final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        if (super.state == 2 && !super.paused) {
            switch (getGameAction(keyCode)) {
                case UP:
                    upRequested = true;
                    break;
                case LEFT:
                    leftRequested = true;
                    break;
                case RIGHT:
                    rightRequested = true;
                    break;
                case DOWN:
                    downRequested = true;
                    break;
            }

            switch (keyCode) {
                case KEY_NUM1:
                    key1Pressed = true;
                    return;
                case KEY_NUM2:
                    upRequested = true;
                    return;
                case KEY_NUM3:
                    key3Pressed = true;
                    break;
                case KEY_NUM4:
                    leftRequested = true;
                    return;
                case KEY_NUM6:
                    rightRequested = true;
                    return;
                case KEY_NUM7:
                    key7Pressed = true;
                    return;
                case KEY_NUM8:
                    downRequested = true;
                    return;
                case KEY_NUM9:
                    key9Pressed = true;
                    return;
                case KEY_STAR:
                    bothLeftPressed = true;
                    return;
                case KEY_POUND:
                    bothRightPressed = true;
                    return;
            }

        }
    }

    /**
     * Wraps text to the bubble width and resets scrolling. Short text is centred, and taller text
     * starts scrolling up. Its duration is raised to cover the overflow there and back at
     * fontHeight pixels per second: an overflow of 24 pixels with fontHeight 12 needs 4000 ms.
     */
    private void showMessage(String text, int duration, boolean loop) {
        bubbleText = wrapText(text, bubbleClipWidth);
        bubbleTextHeight = measureText(bubbleText);

        bubbleDuration = duration;
        bubbleElapsed = 0;
        textOffsetY = 0;
        scrollOffset = 0;
        scrollDirection = 0;
        scrollLine = 0;
        hookFrame = 1;
        bubbleLoop = loop;
        if (bubbleTextHeight < bubbleClipHeight) textOffsetY = (bubbleClipHeight - bubbleTextHeight) / 2;
        else {
            scrollDirection = -1;
            if ((bubbleTextHeight + game.lineGap - bubbleClipHeight) * 1000 / fontHeight * 2 > bubbleDuration)
                bubbleDuration = (bubbleTextHeight + game.lineGap - bubbleClipHeight) * 1000 / fontHeight * 2;
        }
        redrawBubble();
        bubbleActive = true;
    }

    /**
     * Clears the text image and draws the text centred, starting scrollLine line steps from
     * textOffsetY; negative values bring later lines into view.
     */
    private void redrawBubble() {
        textBubbleGraphics.setColor(0);
        textBubbleGraphics.fillRect(0, 0, bubbleClipWidth, textBubbleHeight);
        drawText(textBubbleGraphics, bubbleText, game.glyphImages, bubbleClipWidth >> 1, textOffsetY + scrollLine * (game.lineHeight + game.lineGap), 17);
    }

    /**
     * Reads an image bundle: entry count, a flag choosing one of two header bytes, a palette of
     * count entries of three bytes, then a kind byte per entry. Kind 0 is one image plus derived
     * images for other indexes built by decodeImage; kind 1 is a strip of frames followed by its
     * height. Indexes already filled by a derived image read nothing from the stream. On a read
     * error, whatever was built so far is returned.
     */
    private static Object[] loadImageBundle(InputStream stream, Gauge gauge, int progressStart, int progressEnd) {
        Image[][] images = null;
        int[][] frameInfo = null;

        try {
            DataInputStream in = new DataInputStream(stream);
            images = new Image[in.readChar()][];
            frameInfo = new int[images.length][];

            int flagByte = 67;
            if (in.readBoolean()) flagByte = -61;

            int count;
            // The palette count is unsigned, so a negative byte is moved into the range 128 to
            // 255.
            if ((count = in.readByte()) < 0) count += 256;
            byte[] paletteBytes = new byte[count * 3];

            for (int index = 0; index < paletteBytes.length; index++) {
                paletteBytes[index] = in.readByte();
            }
            for (int index = 0; index < images.length; index++) {
                if (images[index] == null) {
                    byte kind;
                    if ((kind = in.readByte()) == 0) {
                        char width = in.readChar();
                        char height = in.readChar();

                        int pixelCount = width * height;

                        int headerLength = 6 + paletteBytes.length;

                        // Assembles a buffer: two bytes of header length, width and height as
                        // big-endian 16-bit values, the flag byte, the palette count, the palette
                        // and one byte per pixel. DialogCanvas.createImage turns it into an Image.
                        byte[] pixelData = new byte[2 + headerLength + pixelCount];
                        pixelData[0] = (byte) (headerLength >> 8);

                        pixelData[1] = (byte) headerLength;
                        pixelData[2] = (byte) (width >> 8);
                        pixelData[3] = (byte) width;
                        pixelData[4] = (byte) (height >> 8);
                        pixelData[5] = (byte) height;
                        pixelData[6] = (byte) flagByte;
                        pixelData[7] = (byte) (paletteBytes.length / 3);

                        System.arraycopy(paletteBytes, 0, pixelData, 8, paletteBytes.length);

                        for (int pixel = 0; pixel < pixelCount; pixel++) {
                            pixelData[8 + paletteBytes.length + pixel] = in.readByte();
                        }
                        images[index] = new Image[]{DialogCanvas.createImage(pixelData)};
                        byte frameTotal = in.readByte();

                        for (int frame = 0; frame < frameTotal; frame++) {
                            char targetIndex = in.readChar();

                            int[] flags = new int[in.readByte()];

                            for (int flag = 0; flag < flags.length; flag++) {
                                flags[flag] = in.readByte();
                            }
                            // Each derived image works on a copy, so the base image's buffer stays
                            // untouched.
                            byte[] copyData = new byte[pixelData.length];

                            System.arraycopy(pixelData, 0, copyData, 0, pixelData.length);

                            images[targetIndex] = new Image[]{DialogCanvas.createImage(decodeImage(copyData, flags))};
                        }
                    } else if (kind == 1) {
                        Image[] strip = new Image[in.readByte()];

                        for (int frame = 0; frame < strip.length; frame++) {
                            char width = in.readChar();
                            char height = in.readChar();

                            int pixelCount = width * height;

                            int headerLength = 6 + paletteBytes.length;

                            byte[] pixelData = new byte[2 + headerLength + pixelCount];
                            pixelData[0] = (byte) (headerLength >> 8);

                            pixelData[1] = (byte) headerLength;
                            pixelData[2] = (byte) (width >> 8);
                            pixelData[3] = (byte) width;
                            pixelData[4] = (byte) (height >> 8);
                            pixelData[5] = (byte) height;
                            pixelData[6] = (byte) flagByte;
                            pixelData[7] = (byte) (paletteBytes.length / 3);

                            System.arraycopy(paletteBytes, 0, pixelData, 8, paletteBytes.length);

                            for (int pixel = 0; pixel < pixelCount; pixel++) {
                                pixelData[8 + paletteBytes.length + pixel] = in.readByte();
                            }
                            strip[frame] = DialogCanvas.createImage(pixelData);
                        }
                        images[index] = strip;

                        char stripHeight = in.readChar();
                        // Strip frameInfo holds frame 0, time 0, the frame count, the strip height
                        // divided by the frame count, and the strip height; statusCounters rows
                        // use this layout.
                        frameInfo[index] = new int[]{0, 0, strip.length, stripHeight / strip.length, stripHeight};
                    }
                }
                // Maps entries onto the range progressStart to progressEnd with 8 fractional bits:
                // 9 of 17 entries over 0 to 20 gives 2304 / 17 = 135, times 20 is 2700, shifted
                // down to 10.
                gauge.setValue(progressStart + ((index + 1 << 8) / images.length * (progressEnd - progressStart) >> 8));
            }
            in.close();
        } catch (Exception ex) {
        }
        return new Object[]{images, frameInfo};
    }

    /**
     * Applies flag passes to the pixel area of a buffer built by loadImageBundle and returns the
     * same array. The pixel area starts after the two length bytes plus the stored header length.
     */
    private static byte[] decodeImage(byte[] data, int[] flags) {
        int offset = ((data[0] & 0xff) << 8 | (data[1] & 0xff)) + 2;

        int width = (data[2] & 0xff) << 8 | (data[3] & 0xff);

        int height = (data[4] & 0xff) << 8 | (data[5] & 0xff);

        if (flags != null) {
            byte[] rowBuffer = new byte[width * height];

            for (int pass = 0; pass < flags.length; pass++) {
                int lastColumn = width - 1;

                // bit 0 set: mirror the pixels horizontally
                if ((flags[pass] & 0x1) == 1) for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        rowBuffer[row * width + col] = data[offset + row * width + (lastColumn - col)];
                    }
                }

                // Between passes the result is copied back, so each pass works on the previous
                // pass's output.
                if (pass < flags.length - 1) System.arraycopy(rowBuffer, 0, data, offset, rowBuffer.length);
            }
            System.arraycopy(rowBuffer, 0, data, offset, rowBuffer.length);
        }
        data[2] = (byte) (width >> 8 & 0xff);
        data[3] = (byte) (width & 0xff);
        data[4] = (byte) (height >> 8 & 0xff);
        data[5] = (byte) (height & 0xff);

        return data;
    }
}
