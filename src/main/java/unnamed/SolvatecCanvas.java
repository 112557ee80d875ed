/*
 * Runs a ball game on an MIDP Canvas in which the player's head on the left and a computer-driven
 * head on the right knock a ball over a central net, together with the splash, menu, help, about,
 * pause, win, lose and exit screens around it. The run loop advances physics, AI, ambient sprites
 * and scoring only while screenState is 0 and otherwise just repaints; key callbacks and
 * paintState both dispatch on that same screenState integer. Ball, head and net geometry share
 * fixed-point coordinates with six fractional bits, while the background sprites use four.
 * Settings and an unfinished match are written as a flat sequence of ints to one record, and
 * loadSettings must read them in the order saveGame writes them.
 */
package unnamed;

import Solvatec.Solvatec_2;

import com.samsung.util.AudioClip;
import com.samsung.util.Vibration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Extends Canvas for drawing and key events and implements Runnable so that run drives the frame
 * loop; the key callbacks, paint and run all read and write the same public fields.
 */
public final class SolvatecCanvas
extends Canvas
implements Runnable {
    public Solvatec_2 midlet;
    public Graphics screen = null;
    public int width;
    public int height;
    public int centerX;
    public int centerY;
    public int worldWidth;
    public int worldHeight;
    /**
     * Milliseconds slept per game frame, indexed by level 0 to 2, so Hard runs about twice as many
     * frames per second as Easy.
     */
    public static final long[] frameDelays;
    /**
     * Added to getHeight in the constructor, so height is 18 pixels taller than the canvas
     * reports.
     */
    public int hudOffset;
    public int headWidth;
    public int headHalfWidth;
    public int ballWidth;
    public int ballHalfWidth;
    /**
     * The left head's column index, 0 to 13, drawn at x = 1 + 3 * leftSlot; rightSlot below is
     * kept in 0 to 7 by updateAi, with 5 pixels per step from rightBaseX.
     */
    public int leftSlot;
    public int rightSlot;
    public int rightBaseX;
    /**
     * Top y of both heads when on the ground; jump heights are subtracted from it.
     */
    public int baseY;
    public int midX;
    /**
     * netTop and netBottom span the net in screen pixels; the constructor turns them into the two
     * obstacle faces.
     */
    public int netTop;
    public int netBottom;
    public int minBallY;
    public int serveOffset;
    /**
     * 0 while a serve is waiting: the ball hangs without gravity and the lamp sprite runs, until a
     * head touches it and updateBall sets 1.
     */
    public int rallyStarted;
    public int gravity = 1;
    /**
     * Points needed to end a match; drawHud only draws scores 0 to 6 because the digit strip has
     * images for those.
     */
    public int winScore = 6;
    /**
     * Per-flyer upper bound of the random extra wait after a pass, added to a 400-frame minimum in
     * updateFlyer.
     */
    public int[] flyerRespawnDelays = new int[]{400, 600, 800};
    /**
     * Left head's horizontal intent, -1, 0 or 1, applied one slot per call by updatePlayerInput.
     */
    public int moveDir = 0;
    /**
     * Overlap depth, in fixed point, between ball and head found by the last successful
     * collidePlayer; tryHitBall pushes the ball out by this much.
     */
    public int hitOffset;
    /**
     * Set to 1 when the ball hits the ground or one side touches it four times running; run
     * consumes it once per frame through scorePoint, which clears it.
     */
    public int goalPending = 0;
    /**
     * Screen mode shared by keyPressed and paintState: 0 play, 2 pause, 3 main menu, 5 help, 6
     * win, 7 lose, 8 splash, 10 about, 11 exit confirmation; run advances the game only in 0.
     */
    public int screenState = 1;
    /**
     * 1 asks paintGame to redraw the score bar on the next paint; paintGame clears it after
     * drawing.
     */
    public int needsRedraw = 0;
    /**
     * Up to two obstacles in fixed point, filled by addObstacle; the constructor uses both slots
     * for the two faces of the net.
     */
    public int[] obstacleX = new int[2];
    public int[] obstacleY = new int[2];
    public int[] obstacleWidth = new int[2];
    public int[] obstacleHeight = new int[2];
    public int[] obstacleSlope = new int[2];
    public int[] obstacleKind = new int[2];
    public int obstacleCount = 0;
    /**
     * Jump state per head: height in pixels above baseY, per-step velocity, and an energy that
     * loses gravity each step and sets the velocity to energy >> 1.
     */
    public int leftJumpVel = 0;
    public int rightJumpVel = 0;
    public int leftJumpHeight = 0;
    public int rightJumpHeight = 0;
    public int leftJumpEnergy = 0;
    public int rightJumpEnergy = 0;
    /**
     * Slot values from the previous step; their difference from the current slot gives head
     * velocity for hits, and updateAi uses prevRightSlot to take back a move.
     */
    public int prevLeftSlot;
    public int prevRightSlot;
    /**
     * Consecutive touches by the side that ballSide names; registerHit turns the fourth into a
     * point and drawHud shows the count as lamps.
     */
    public int hitStreak;
    /**
     * Half of the court the ball is counted on, 0 left and 1 right, switched by checkSideSwitch
     * with a 3-pixel dead zone around the centre.
     */
    public int ballSide;
    /**
     * Side that won the last point and serves next; scorePoint updates it before adding the point.
     */
    public int scoringSide;
    public int[] scores = new int[2];
    public int level;
    /**
     * Frames left in the computer's serve routine, set to 35 by resetRally when side 1 serves and
     * counted down in updateAi.
     */
    public int serveTimer;
    /**
     * ballFrame picks one of six ball images; it moves by ballFrameStep (-1, 0 or 1) each time
     * frameTick wraps, and frameTick wraps every ballSpeed ticks, so a larger ballSpeed spins the
     * ball slower.
     */
    public int ballFrame = 0;
    public int ballSpeed = 1;
    public int frameTick = 0;
    public int ballFrameStep = 0;
    public int introTick;
    public int aiTick;
    public int rallyCount;
    /**
     * 1 while the main menu is being rebuilt, making paintMenu return without drawing.
     */
    public int menuBusy = 0;
    public int lastHitDir;
    public int helpScrollPos;
    /**
     * Nonzero makes run skip its repaint, used while handleEndKey restarts a round.
     */
    public int skipRepaint = 0;
    public int menuFrame;
    public String recordStoreName = "p2p_solvatec";
    /**
     * Ball centre in fixed point; the initial 640, 640 is 10 by 10 pixels, replaced by
     * loadSettings or resetRally.
     */
    public Vector2 ballPos = new Vector2(640, 640);
    /**
     * Candidate next position built in updateBall and adjusted by bounces and hits before being
     * copied into ballPos.
     */
    public Vector2 ballNext = new Vector2();
    public Vector2 ballVel = new Vector2();
    public Vector2 velPrev = new Vector2();
    public Vector2 ballDir = new Vector2();
    public Vector2 reflected = new Vector2();
    public Vector2 normal = new Vector2();
    public Vector2 normalTmp = new Vector2();
    public Vector2 hitVec = new Vector2();
    public Vector2 reflectTmp = new Vector2();
    /**
     * Velocity of the touching head, added to ballVel before the reflection and subtracted after,
     * so the bounce is taken relative to the moving head.
     */
    public Vector2 paddleVel = new Vector2();
    /**
     * Endpoints of the vereb pass in fixed point with four fractional bits, screen pixels << 4.
     */
    public int verebStartX;
    public int verebStartY;
    public int verebEndX;
    public int verebEndY;
    public int verebTick;
    /**
     * Countdown scheduler for vereb: negative values count up one per frame in run, 0 starts a
     * pass, 1 means a pass is running; flyerDelay uses the same scheme per flyer.
     */
    public int verebDelay;
    /**
     * Frames in which the computer head treats a jump as in progress; startJump sets 50, updateAi
     * decrements it and only tries new jumps once it is 0.
     */
    public int swingCooldown = 0;
    public int serveDir;
    public int[] flyerStartX = new int[3];
    public int[] flyerY = new int[3];
    public int[] flyerEndX = new int[3];
    public int[] flyerTick = new int[3];
    public int[] flyerDelay = new int[3];
    public int[] flyerDuration = new int[3];
    /**
     * Direction of the last released move key; a jump pressed before the next updatePlayerInput
     * clears it keeps drifting that way.
     */
    public int lastKeyDir = 0;
    /**
     * Slot the computer head walks toward, one step per allowed frame, clamped to 0 to 7 in
     * updateAi.
     */
    public int aiTargetSlot;
    public int[] lufiSpeed = new int[10];
    /**
     * lufiY holds each lufi's y in four-bit fixed point and lufiSpeed its rise per paint.
     */
    public int[] lufiY = new int[10];
    public Random rng = new Random();
    public ListMenu menu;
    /**
     * Offset into helpText of the help page being shown; 1000 marks that the text is exhausted and
     * the controls page is up.
     */
    public int helpTextPos;
    /**
     * Contact result of the last ball step: 0 none, 1 left head, 2 right head, 3 left head plus
     * net, 4 right head plus net; 3 stops the left head moving right and 4 takes back a leftward
     * step by the computer.
     */
    public int hitState;
    public int titleHeight = 35;
    /**
     * 1 while a match is unfinished; it adds the Continue menu entry, shifts the menu index
     * arithmetic by one and decides whether saveGame writes the match fields.
     */
    public int hasGameProgress = 0;
    public long introStartTime;
    public boolean running = true;
    public Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public Position hudSprite;
    public Position lampSprite;
    public Position winBanner;
    public Position loseBanner;
    public Position[] flyers = new Position[3];
    public Position vereb;
    public Position[] lufis = new Position[6];
    public Image background;
    public Image headLeftImg;
    public Image headRightImg;
    public Image ballImg1;
    public Image ballImg2;
    public Image ballImg3;
    public Image ballImg4;
    public Image ballImg5;
    public Image ballImg6;
    public Image headShadow1;
    public Image headShadow2;
    public Image headShadow3;
    public Image headShadow4;
    public Image lampLeft;
    public Image lampRight;
    /**
     * Eight equal horizontal strips of the digit sheet; 0 to 6 are drawn as score digits and 7
     * between the two scores.
     */
    public Image[] digitImages;
    public Image winImage;
    public Image loseImage;
    public Image[] flyerImages = new Image[3];
    public Image verebImage;
    public Image lufiImage;
    public Image lufiImage2;
    public Image titleImage;
    public Image p2pImage;
    public Image logoImage;
    /**
     * Frame sizes as {width, height of one frame}, from getFrameSize.
     */
    public int[] ballSize;
    public int[] headShadowSize;
    public int[] winSize;
    public int[] verebSize;
    public int[] lufiSize;
    public Font font = Font.getDefaultFont();
    public String helpText;
    /**
     * Static so the static playTrack can read it; 0 silences and stops all sound.
     */
    public static int soundOn;
    public static AudioClip currentClip;
    private static final String[] menuLabels;
    private static final String[] levelNames;
    /**
     * Path and id of the last clip started; currentTrack -1 means nothing counts as playing, so
     * the next request is not skipped.
     */
    private static String currentTrackPath;
    private static int currentTrack;
    /**
     * Start offsets of wrapped lines from drawWrappedText; entry i+1 is where line i ends, so 16
     * slots hold at most 15 lines.
     */
    private int[] wrapOffsets = new int[16];
    private int lineCount;
    private int lineSpacing = 0;
    /**
     * Set by startRound and cleared in drawHud.
     */
    private boolean justStarted;

    static {
        frameDelays = new long[]{30, 23, 15};
        soundOn = 1;
        menuLabels = new String[]{"Contnue", "New Game", "Instruction", "About..."};
        levelNames = new String[]{"Easy", "Normal", "Hard"};
    }

    /**
     * Measures the canvas, loads all images, lays out the court, restores saved settings and any
     * unfinished match, schedules the ambient sprites, then shows the splash with music. An
     * exception while loading images is printed and the constructor continues.
     */
    public SolvatecCanvas(Display display, Solvatec_2 midlet) {
        this.helpText = "Win the game by scoring 6 points before your opponent.\nRemember the ball never goes out of bounds, so you need to be alert!";
        this.midlet = midlet;
        this.width = this.getWidth();
        this.hudOffset = 18;
        // Height includes hudOffset; the field occupies y 0 to 105 and everything below is the
        // score bar.
        this.height = this.getHeight() + this.hudOffset;
        this.centerX = this.width / 2;
        this.centerY = this.height / 2;
        System.out.println("indul...");
        try {
            this.headLeftImg = Image.createImage("/head.png");
            this.headRightImg = Image.createImage("/head2.png");
            this.ballImg1 = Image.createImage("/ball1.png");
            this.ballImg2 = Image.createImage("/ball2.png");
            this.ballImg3 = Image.createImage("/ball3.png");
            this.ballImg4 = Image.createImage("/ball4.png");
            this.ballImg5 = Image.createImage("/ball5.png");
            this.ballImg6 = Image.createImage("/ball6.png");
            this.ballSize = this.getFrameSize(this.ballImg1, 1);
            // The digit sheet is split into 8 strips of equal height, see digitImages.
            this.digitImages = this.splitImage(Image.createImage("/result.png"), 8);
            this.hudSprite = new Position();
            this.lampSprite = new Position();
            this.lampSprite.setPosition(this.centerX - 20, 1);
            this.winBanner = new Position();
            this.loseBanner = new Position();
            this.lampLeft = Image.createImage("/lamp1.png");
            this.lampRight = Image.createImage("/lamp2.png");
            this.winImage = Image.createImage("/win.png");
            this.winSize = this.getFrameSize(this.winImage, 4);
            this.loseImage = Image.createImage("/lose.png");
            for (int idx = 0; idx < 3; ++idx) {
                this.flyerImages[idx] = Image.createImage("/f" + (idx + 1) + ".png");
            }
            this.verebImage = Image.createImage("/vereb.png");
            this.verebSize = this.getFrameSize(this.verebImage, 3);
            this.lufiImage = Image.createImage("/lufi.png");
            this.lufiImage2 = Image.createImage("/lufi2.png");
            this.lufiSize = this.getFrameSize(this.lufiImage, 3);
            this.headShadow1 = Image.createImage("/headshd1.png");
            this.headShadow2 = Image.createImage("/headshd2.png");
            this.headShadow3 = Image.createImage("/headshd3.png");
            this.headShadow4 = Image.createImage("/headshd4.png");
            this.headShadowSize = this.getFrameSize(this.headShadow1, 1);
            this.flyers[0] = new Position();
            this.flyers[1] = new Position();
            this.flyers[2] = new Position();
            this.vereb = new Position();
            this.titleImage = Image.createImage("/title.png");
            if (this.titleHeight < this.titleImage.getHeight()) {
                this.titleHeight = this.titleImage.getHeight();
            }
            this.logoImage = Image.createImage("/logo.png");
        }
        catch (Exception e) {
            System.out.println("img load: " + e);
        }
        for (int idx2 = 0; idx2 < 6; ++idx2) {
            this.lufis[idx2] = new Position();
        }
        this.flyers[0].running = false;
        this.flyers[1].running = false;
        this.flyers[2].running = false;
        this.vereb.running = false;
        this.hudSprite.setPosition(0, 0);
        // Both banners are centred horizontally and vertically inside the 106-pixel field rather
        // than the full height; winSize gives the height of one of the win image's four frames.
        this.loseBanner.setPosition((this.width - this.loseImage.getWidth()) / 2, (106 - this.loseImage.getHeight()) / 2);
        this.winBanner.setPosition((this.width - this.winSize[0]) / 2, (106 - this.winSize[1]) / 2);
        // world coordinates are fixed point with 6 fractional bits
        this.worldWidth = this.width << 6;
        // 6784 is 106 << 6, so the ball bounces off the ground at the field's 106-pixel bottom
        // edge minus its radius.
        this.worldHeight = 6784;
        this.ballWidth = this.ballImg1.getWidth();
        this.ballHalfWidth = this.ballWidth / 2;
        this.headWidth = this.headLeftImg.getWidth();
        this.headHalfWidth = this.headWidth / 2;
        // Heads rest with their bottom at y 97; for example a 16-pixel head gives baseY 81.
        this.baseY = 97 - this.headWidth;
        this.rightBaseX = this.centerX + 1;
        this.midX = this.centerX;
        this.netTop = 71;
        this.netBottom = 105;
        // Serve height: one ball width above the top of a resting head.
        this.minBallY = this.baseY - this.ballWidth;
        // Serve distance from the serving side's wall, two ball widths.
        this.serveOffset = this.ballWidth * 2;
        // Two zero-width obstacles on the centre line from netTop to netBottom; slope -1 guards
        // the left face and +1 the right face, so collideObstacle reports a normal pushing the
        // ball back to the side it came from.
        this.addObstacle(this.midX, this.netTop, 0, this.netBottom - this.netTop, -1, 0);
        this.addObstacle(this.midX, this.netTop, 0, this.netBottom - this.netTop, 1, 0);
        this.level = 0;
        System.out.println("load settings...");
        // Restores level, sound and any saved match before the lamp flag below reads rallyStarted.
        this.loadSettings();
        this.lampSprite.running = this.rallyStarted == 0;
        this.vereb.running = false;
        for (int idx3 = 0; idx3 < 3; ++idx3) {
            this.flyers[idx3].running = false;
        }
        // Ambient sprites start idle; their negative delays count up to 0 in run, so vereb first
        // appears after 200 to 699 frames and each flyer after 300 to 1299.
        this.verebDelay = - 200 - this.randomInt(500);
        for (int idx3 = 0; idx3 < 3; ++idx3) {
            this.flyerDelay[idx3] = -300 - this.randomInt(1000);
        }
        System.out.println("init sounds...");
        // Clearing the static currentTrack first means playTrack cannot skip the music because an
        // id was left over from earlier.
        this.resetTrack();
        // Switches to the splash state; paintSplash moves on to the menu after two seconds.
        this.startIntro();
        SolvatecCanvas.playTrack(1, true);
    }

    /**
     * Switches to the about screen and loads its two images; on failure logoImage is left null so
     * paintAbout skips the logo block.
     */
    public final void loadAboutImages() {
        this.logoImage = null;
        this.p2pImage = null;
        this.screenState = 10;
        try {
            this.p2pImage = Image.createImage("/p2p.png");
            this.logoImage = Image.createImage("/logomini.png");
        }
        catch (Exception e) {
            this.logoImage = null;
            System.out.println("img load2: " + e);
        }
    }

    /**
     * Counts touches by one side: a touch by the side that ballSide names extends hitStreak, while
     * a touch by the other side resets it to 0. The fourth consecutive touch sets goalPending, so
     * run awards the point to the other side in the same frame. Example: three touches leave
     * hitStreak 3 and the next makes it 4, ending the rally. The clamp keeps the streak, and so
     * the number of lamps drawHud draws, from growing past 4.
     */
    public final void registerHit(int side) {
        if (this.hitStreak > 3) {
            this.hitStreak = 3;
        }
        if (this.ballSide != side) {
            this.hitStreak = 0;
        } else {
            ++this.hitStreak;
            if (this.hitStreak >= 4) {
                this.goalPending = 1;
            }
        }
        // needsRedraw makes the next paint update the lamp row.
        this.needsRedraw = 1;
    }

    /**
     * Advances the ball one physics substep. The candidate position ballNext is built from ballPos
     * and ballVel and checked against the left head, then the right head (only one per step), then
     * walls and ground, then each net face; every response edits ballNext and ballVel, and only
     * then is ballNext committed and the court side updated. With ballHalfWidth 5 the collision
     * radius is 320 in fixed point.
     */
    public final void updateBall() {
        int ballRadius = this.ballHalfWidth << 6;
        this.ballPos.addTo(this.ballNext, this.ballVel);
        // A head contact also ends the serve wait, so gravity applies from the next substep.
        if (this.collidePlayer(this.ballNext.x, this.ballNext.y, ballRadius, 0, 0)) {
            if (this.rallyStarted == 0) {
                this.rallyStarted = 1;
                this.lampSprite.running = false;
            }
            // Head velocity in ballVel units: one slot of sideways movement counts as 64 and each
            // unit of jump velocity as 28, with signs such that adding it to ballVel gives the
            // ball's velocity relative to the head.
            this.paddleVel.set(this.prevLeftSlot - this.leftSlot << 6, this.leftJumpVel * 28);
            this.velPrev.copy(this.ballVel);
            this.ballVel.add(this.paddleVel);
            // If tryHitBall refuses because the ball already moves away from the head, the
            // original velocity is restored; otherwise the spin is re-rolled and the head's
            // velocity is put back into the reflected relative velocity.
            if (!this.tryHitBall(true)) {
                this.ballVel.copy(this.velPrev);
            } else {
                this.randomizeBall(0);
                this.paddleVel.scale(-1);
                this.ballVel.add(this.paddleVel);
                this.registerHit(0);
            }
            // hitState keeps the first head contact seen in this substep; the obstacle loop below
            // may upgrade it.
            if (this.hitState == 0) {
                this.hitState = 1;
            }
        } else if (this.collidePlayer(this.ballNext.x, this.ballNext.y, ballRadius, 1, 0)) {
            if (this.rallyStarted == 0) {
                this.rallyStarted = 1;
                this.lampSprite.running = false;
            }
            this.paddleVel.set(this.prevRightSlot - this.rightSlot << 6, this.rightJumpVel * 28);
            this.velPrev.copy(this.ballVel);
            this.ballVel.add(this.paddleVel);
            if (!this.tryHitBall(true)) {
                this.ballVel.copy(this.velPrev);
            } else {
                this.randomizeBall(0);
                this.paddleVel.scale(-1);
                this.ballVel.add(this.paddleVel);
                this.registerHit(1);
            }
            if (this.hitState == 0) {
                this.hitState = 2;
            }
        } else {
            this.hitState = 0;
        }
        // Walls, ceiling and ground are tested after the heads, so a head push that lands the ball
        // outside the court is mirrored back inside.
        this.bounceWalls(this.ballNext.x, this.ballNext.y, ballRadius);
        // Each net face is tested at ballNext as earlier responses left it; a face hit slows and
        // pushes the ball, and if a head touched in the same step hitState becomes 3 or 4.
        for (int idx = 0; idx < this.obstacleCount; ++idx) {
            if (!this.collideObstacle(this.ballNext.x, this.ballNext.y, ballRadius, idx)) continue;
            this.tryHitBall(false);
            if (this.hitState == 1) {
                this.hitState = 3;
            }
            if (this.hitState != 2) continue;
            this.hitState = 4;
        }
        // ballPos changes only here, after all responses, so checkSideSwitch sees the final pixel
        // x.
        this.ballPos.copy(this.ballNext);
        this.checkSideSwitch(this.ballPos.x >> 6);
    }

    /**
     * Runs one game frame of physics: advances the ball animation, then performs two substeps,
     * each moving jumping heads, adding gravity 5 to ballVel.y once the rally has started, and
     * moving the ball. hitState is cleared first so only contacts from this frame reach updateAi
     * and updatePlayerInput.
     */
    public final void tick() {
        // ballSpeed must be at least 1 or the modulo throws ArithmeticException; randomizeBall and
        // resetRally keep it in 1 to 4.
        this.frameTick = (this.frameTick + 1) % this.ballSpeed;
        if (this.frameTick == 0) {
            // Adding 6 before the modulo keeps the index non-negative when ballFrameStep is -1:
            // frame 0 becomes (0 - 1 + 6) % 6 = 5.
            this.ballFrame = (this.ballFrame + this.ballFrameStep + 6) % 6;
        }
        this.hitState = 0;
        for (int idx = 0; idx < 2; ++idx) {
            // A head on the ground gets its jump velocity zeroed so updateBall treats it as
            // vertically still.
            if (this.leftJumpHeight != 0) {
                this.updateLeftJump();
            } else {
                this.leftJumpVel = 0;
            }
            if (this.rightJumpHeight != 0) {
                this.updateRightJump();
            } else {
                this.rightJumpVel = 0;
            }
            if (this.rallyStarted == 1) {
                this.ballVel.y += 5;
            }
            this.updateBall();
        }
    }

    /**
     * Moves a running vereb one frame along its straight path and picks its animation frame; after
     * 200 ticks it hides and schedules the next pass 200 to 899 frames later. The weights t1 and
     * t2 sum to 200, so the position goes from verebEnd at tick 0 to verebStart at tick 200, and
     * >> 4 turns the four-bit fixed point into pixels.
     */
    public final void updateVereb() {
        int t1 = ++this.verebTick;
        int t2 = 200 - t1;
        if (this.verebTick > 200) {
            this.verebDelay = -200 - this.randomInt(700);
            this.vereb.running = false;
            return;
        }
        this.vereb.setPosition((this.verebStartX * t1 + this.verebEndX * t2) / 200 >> 4, (this.verebStartY * t1 + this.verebEndY * t2) / 200 >> 4);
        // verebTick / 5 % 5 runs 0, 1, 2, 3, 4 every five ticks; folding 3 to 2 and 4 to 1 and
        // subtracting from 2 yields frames 2, 1, 0, 0, 1, a back-and-forth cycle through the
        // three-frame strip.
        int counter = this.verebTick / 5 % 5;
        if (counter == 3) {
            counter = 2;
        }
        if (counter == 4) {
            counter = 1;
        }
        this.vereb.counter = 2 - counter;
    }

    /**
     * Starts a pass for flyer idx from a third of the screen width beyond one edge to the other
     * side, at a random height of -5 to 20 pixels and a random length of 500 to 1699 frames.
     * Example with width 132: offset 44, and side 0 gives flyerStartX 176 and flyerEndX -30; since
     * t1 is 0 the flyer begins at x -30 and moves toward 176.
     */
    public final void startFlyer(int idx) {
        int side = this.randomInt(2);
        int offset = this.width / 3;
        this.flyerStartX[idx] = this.width + offset - (side * (this.width + offset * 2)) << 4;
        this.flyerY[idx] = this.randomInt(26) - 5 << 4;
        this.flyerEndX[idx] = side * (this.width + offset) - 30 << 4;
        // Delay 1 marks the flyer as running for the scheduler in run.
        this.flyerDelay[idx] = 1;
        this.flyerTick[idx] = 0;
        this.flyerDuration[idx] = 500 + this.randomInt(1200);
        int dur = this.flyerDuration[idx];
        int t1 = this.flyerTick[idx];
        int t2 = dur - t1;
        this.flyers[idx].setPosition((this.flyerStartX[idx] * t1 + this.flyerEndX[idx] * t2) / dur >> 4, this.flyerY[idx] >> 4);
        this.flyers[idx].running = true;
    }

    /**
     * Starts a vereb pass lasting 200 frames. With side 0 it appears at x -10 and y 3 to 27 and
     * flies to x width + 20 and y 15 to 49; with side 1 it appears at x 120 and flies to x -20.
     * All coordinates are kept << 4.
     */
    public final void startVereb() {
        int side = this.randomInt(2);
        this.verebStartX = this.width + 20 - (side * (this.width + 40)) << 4;
        this.verebStartY = 15 + this.randomInt(35) << 4;
        this.verebEndX = side * 130 - 10 << 4;
        this.verebEndY = 3 + this.randomInt(25) << 4;
        this.verebDelay = 1;
        this.verebTick = 0;
        int dur = 200;
        int t1 = this.verebTick;
        int t2 = dur - t1;
        this.vereb.setPosition((this.verebStartX * t1 + this.verebEndX * t2) / 200 >> 4, (this.verebStartY * t1 + this.verebEndY * t2) / 200 >> 4);
        this.vereb.running = true;
    }

    /**
     * Advances flyer idx by one frame with the same weighted interpolation as startFlyer; once its
     * tick passes its duration it hides and waits 400 frames plus a random amount below
     * flyerRespawnDelays[idx].
     */
    public final void updateFlyer(int idx) {
        ++this.flyerTick[idx];
        int dur = this.flyerDuration[idx];
        int t1 = this.flyerTick[idx];
        int t2 = dur - t1;
        if (this.flyerTick[idx] > this.flyerDuration[idx]) {
            this.flyerDelay[idx] = -400 - this.randomInt(this.flyerRespawnDelays[idx]);
            this.flyers[idx].running = false;
            return;
        }
        this.flyers[idx].setPosition((this.flyerStartX[idx] * t1 + this.flyerEndX[idx] * t2) / dur >> 4, this.flyerY[idx] >> 4);
    }

    /**
     * Records that the ball crossed to the other half: the streak restarts for the new side, the
     * HUD is redrawn and rallyCount grows, which updateAi reads on Easy. A crossing to the left
     * also clears the computer's swing cooldown so it may jump again at once.
     */
    public final void setBallSide(int side) {
        if (side != this.ballSide) {
            this.ballSide = side;
            if (side == 0) {
                this.swingCooldown = 0;
            }
            this.hitStreak = 0;
            this.needsRedraw = 1;
            ++this.rallyCount;
        }
    }

    /**
     * Mirrors ballNext off the left and right walls, a ceiling line at y -2 and the ground,
     * reversing one velocity component and damping the whole velocity: walls and ground keep 80
     * percent, the ceiling 90 percent, and every bounce but the ground nudges the spin speed.
     * Example on the left wall with radius 320: x = 300 becomes 320 + 320 - 300 = 340, as far
     * inside as it was outside.
     */
    public final void bounceWalls(int x, int y, int radius) {
        if (x <= radius) {
            this.ballNext.x = radius + radius - x;
            this.ballVel.x = -this.ballVel.x;
            this.ballVel.scale(8);
            this.ballVel.divide(10);
            this.randomizeBall(1);
        }
        if (x >= this.worldWidth - radius) {
            this.ballNext.x = this.worldWidth - x + this.worldWidth - radius - radius;
            this.ballVel.x = -this.ballVel.x;
            this.ballVel.scale(8);
            this.ballVel.divide(10);
            this.randomizeBall(1);
        }
        if (y <= -2) {
            // -4 - y mirrors y about -2; for example y = -6 becomes 2.
            this.ballNext.y = -4 - y;
            this.ballVel.y = -this.ballVel.y;
            this.ballVel.scale(9);
            this.ballVel.divide(10);
            this.randomizeBall(1);
        }
        // touching the ground ends the rally
        if (y >= this.worldHeight - radius) {
            // Same mirror as the walls, about worldHeight - radius; the bounce is applied here and
            // goalPending makes run score the point this frame.
            this.ballNext.y = this.worldHeight - y + this.worldHeight - radius - radius;
            this.ballVel.y = -this.ballVel.y;
            this.ballVel.scale(8);
            this.ballVel.divide(10);
            this.goalPending = 1;
        }
    }

    /**
     * Tests a ball circle at x, y with the given radius against one head's circle and, on contact,
     * stores the overlap depth in hitOffset and the direction from head centre to ball in normal
     * for tryHitBall. Head centres follow the drawing positions in paintGame plus half a head; for
     * example leftSlot 4 and headHalfWidth 8 give centre x 1 + 12 + 8 = 21 pixels, 1344 in fixed
     * point.
     */
    public final boolean collidePlayer(int x, int y, int radius, int side, int mode) {
        int headRadius = this.headHalfWidth << 6;
        int headCenterX;
        int headCenterY;
        if (side == 0) {
            int headX = 1 + 3 * this.leftSlot + this.headHalfWidth;
            if (mode == 1) {
                headX += this.moveDir * 3 >> 1;
            }
            headCenterX = headX << 6;
            headCenterY = this.baseY - this.leftJumpHeight + this.headHalfWidth << 6;
        } else {
            int headX = this.rightBaseX + 5 * this.rightSlot + this.headHalfWidth;
            if (mode == 1) {
                headX += (this.rightSlot - this.prevRightSlot) * 5 >> 1;
            }
            headCenterX = headX << 6;
            headCenterY = this.baseY - this.rightJumpHeight + this.headHalfWidth << 6;
        }
        this.hitVec.set(x - headCenterX, y - headCenterY);
        int distance = this.hitVec.length();
        // Circles touch when the centre distance is at most the sum of the radii; exactly equal
        // counts as contact with hitOffset 0.
        if (distance > radius + headRadius) {
            return false;
        }
        this.hitOffset = radius + headRadius - distance;
        this.hitVec.normalizeTo(this.normal);
        return true;
    }

    /**
     * Tests the ball against net face idx. The face covers a band one radius wide on the side
     * given by its slope and the face's y range widened by the radius; beside the face the normal
     * is horizontal, (slope << 6, 0), and near either end it points from that end point to the
     * ball and counts only within one radius. Example for slope -1 and radius 320: x must lie in
     * left - 320 to left.
     */
    public final boolean collideObstacle(int x, int y, int radius, int idx) {
        int slope = this.obstacleSlope[idx];
        int left = this.obstacleX[idx];
        int top = this.obstacleY[idx];
        int obstacleH = this.obstacleHeight[idx];
        if (y >= top - radius && y <= top + obstacleH + radius) {
            int minX = left;
            int maxX = left + radius * slope;
            // A negative slope makes maxX smaller than left, so the bounds are swapped to form the
            // interval left + radius * slope to left.
            if (maxX < minX) {
                int swap = maxX;
                maxX = minX;
                minX = swap;
            }
            if (x >= minX && x <= maxX) {
                if (y >= top && y <= top + obstacleH) {
                    this.normal.set(slope << 6, 0);
                    return true;
                }
                int dy;
                if (y < top) {
                    dy = y - top;
                } else {
                    dy = y - (top + obstacleH);
                }
                this.hitVec.set(x - left, dy);
                if (this.hitVec.length() > radius) {
                    return false;
                }
                this.hitVec.normalizeTo(this.normal);
                return true;
            }
            return false;
        }
        return false;
    }

    // reflects the ball velocity off the current contact normal
    public final boolean tryHitBall(boolean byPlayer) {
        // Returns false with nothing changed when the dot product of ballDir and normalTmp is
        // positive, meaning the ball already moves away from the surface; otherwise a push along
        // normal proportional to that dot and to the speed is added to ballVel, and ballNext is
        // moved along the new velocity.
        this.ballVel.normalizeTo(this.ballDir);
        this.normal.normalizeTo(this.normalTmp);
        this.reflectTmp.copy(this.normal);
        int dot = this.ballDir.dot(this.normalTmp);
        if (dot > 0) {
            return false;
        }
        this.reflectTmp.scale(dot * this.ballVel.length());
        // The dot is non-positive here, so dividing by the negative -131072, which is 2 to the
        // 17th, turns the product into a push away from the surface and scales dot times length
        // back down.
        this.reflectTmp.divide(-131072);
        this.ballVel.add(this.reflectTmp);
        this.reflected.copy(this.ballVel);
        // A head hit plays clip 9 and moves ballNext out of the head by about hitOffset along the
        // new direction; a net hit plays clip 10, moves ballNext by half the new velocity and
        // keeps 90 percent of the speed.
        if (byPlayer) {
            SolvatecCanvas.playTrack(9, true);
            this.reflected.scale(this.hitOffset);
            this.reflected.divide(this.ballVel.length());
            this.ballNext.add(this.reflected);
        } else {
            this.reflected.divide(2);
            this.ballNext.add(this.reflected);
            this.ballVel.scale(9);
            this.ballVel.divide(10);
            SolvatecCanvas.playTrack(10, true);
        }
        return true;
    }

    // maps number and soft keys to game actions; 5000/5001 mean move left/right and jump
    public final int mapKey(int keyCode, int gameAction) {
        // Codes -6, -5 and the 3 key give 5001 and the 1 key 5000, values outside the Canvas game
        // actions so they share one switch with them; keyPressed has already turned * into -6, so
        // * also counts as 5001 during play.
        switch (keyCode) {
            case -6:
            case -5:
            case KEY_NUM3: {
                return 5001;
            }
            case KEY_NUM1: {
                return 5000;
            }
            case KEY_NUM2: {
                return UP;
            }
            case KEY_NUM4: {
                return LEFT;
            }
            case KEY_NUM6: {
                return RIGHT;
            }
        }
        return gameAction;
    }

    /**
     * Changes the ball's spin animation. Mode 0, used after a head hit, picks a direction of -1, 0
     * or 1, rerolling once on 0 so a still ball comes up with chance 1/9, and a new ballSpeed of 1
     * to 4. Any other mode, used on bounces, moves ballSpeed one step with even odds: up while
     * below 4 and down from 4, so it stays within 1 to 4.
     */
    public final void randomizeBall(int mode) {
        if (mode == 0) {
            this.ballFrameStep = this.randomInt(3) - 1;
            if (this.ballFrameStep == 0) {
                this.ballFrameStep = this.randomInt(3) - 1;
            }
            this.ballSpeed = this.randomInt(4) + 1;
            return;
        }
        if (this.ballSpeed < 4) {
            if ((this.rng.nextInt() & 1) == 0) {
                ++this.ballSpeed;
            }
        } else if ((this.rng.nextInt() & 1) == 0) {
            --this.ballSpeed;
        }
    }

    /**
     * Awards the point for the rally that just ended. If the ball ended on the scoringSide half,
     * scoringSide flips first, so the point goes to the side opposite ballSide and that side
     * serves next; for example scoringSide 0 and ballSide 0 make scoringSide 1 and raise
     * scores[1]. Reaching winScore clears hasGameProgress and opens the win screen for side 0 or
     * the lose screen for side 1; otherwise a clip and a vibration mark the point and resetRally
     * sets up the serve.
     */
    public final void scorePoint() {
        this.goalPending = 0;
        if (this.ballSide == this.scoringSide) {
            this.scoringSide = this.scoringSide + 1 & 1;
        }
        ++this.scores[this.scoringSide];
        if (this.scores[this.scoringSide] >= this.winScore) {
            this.hasGameProgress = 0;
            if (this.scoringSide == 0) {
                this.needsRedraw = 1;
                this.startWinScreen();
                return;
            }
            this.needsRedraw = 1;
            this.showLoseScreen();
            return;
        }
        if (this.scoringSide == 0) {
            SolvatecCanvas.playTrack(3, true);
            if (Vibration.isSupportedbyDevice()) {
                Vibration.start(700, 5);
            }
        } else {
            SolvatecCanvas.playTrack(4, true);
            if (Vibration.isSupportedbyDevice()) {
                Vibration.start(700, 5);
            }
        }
        this.resetRally(this.scoringSide);
    }

    /**
     * The ball must pass 3 pixels beyond centerX to switch sides, so a ball near the centre line
     * does not flip ballSide every substep.
     */
    public final void checkSideSwitch(int ballX) {
        if (this.ballSide == 0 && ballX > this.centerX + 3) {
            this.setBallSide(1);
            return;
        }
        if (this.ballSide == 1 && ballX < this.centerX - 3) {
            this.setBallSide(0);
        }
    }

    /**
     * Advances one jump substep: height grows by the velocity, energy drops by gravity and the new
     * velocity is energy >> 1. From energy 10 the heights run 1, 6, 10, 14, 17, 20, 22, 24, 25,
     * 26, 26, 26, 25, 24, 22 and on down, and reaching 0 or below ends the jump. The clip plays on
     * the first substep, while the height is still 1 and the velocity positive.
     */
    public final void updateRightJump() {
        if (this.rightJumpHeight <= 1 && this.rightJumpVel > 0) {
            SolvatecCanvas.playTrack(8, true);
        }
        this.rightJumpHeight += this.rightJumpVel;
        this.rightJumpEnergy -= this.gravity;
        this.rightJumpVel = this.rightJumpEnergy >> 1;
        if (this.rightJumpHeight <= 0) {
            this.rightJumpHeight = 0;
            this.rightJumpVel = 0;
        }
    }

    /**
     * Same steps as updateRightJump for the player's head, with clip 7.
     */
    public final void updateLeftJump() {
        if (this.leftJumpHeight <= 1 && this.leftJumpVel > 0) {
            SolvatecCanvas.playTrack(7, true);
        }
        this.leftJumpHeight += this.leftJumpVel;
        this.leftJumpEnergy -= this.gravity;
        this.leftJumpVel = this.leftJumpEnergy >> 1;
        if (this.leftJumpHeight <= 0) {
            this.leftJumpHeight = 0;
            this.leftJumpVel = 0;
        }
    }

    /**
     * Opens the first help page and loads the controls picture into logoImage, which paintHelp
     * shows after the text runs out.
     */
    public final void loadHelpScreen() {
        this.screenState = 5;
        this.helpScrollPos = 0;
        this.helpTextPos = 0;
        try {
            this.logoImage = Image.createImage("/hbctl.png");
        }
        catch (Exception e) {
            System.out.println("img load2: " + e);
        }
    }

    /**
     * When the canvas is hidden during play the game pauses; other screens are left as they are.
     */
    public final void hideNotify() {
        if (this.screenState == 0) {
            this.showPause();
        }
    }

    /**
     * Treats image as frameCount frames stacked vertically and returns {width, height /
     * frameCount}; leftover rows are dropped.
     */
    public final int[] getFrameSize(Image image, int frameCount) {
        int[] size = new int[2];
        size[0] = image.getWidth();
        size[1] = image.getHeight() / frameCount;
        return size;
    }

    public final void resetTrack() {
        currentTrack = -1;
    }

    /**
     * Normalizes keys first, so -8 and # act as -7 and * acts as -6, then passes the key to the
     * handler for the current screenState; state 4 and any unlisted state ignore it.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == -8 || keyCode == KEY_POUND) {
            keyCode = -7;
        }
        if (keyCode == KEY_STAR) {
            keyCode = -6;
        }
        switch (this.screenState) {
            case 0: {
                this.handleGameKey(keyCode);
                return;
            }
            case 1: {
                this.handleMenuKey(keyCode);
                return;
            }
            case 2: {
                this.handlePauseKey(keyCode);
                return;
            }
            case 3: {
                this.handleMainMenuKey(keyCode);
                return;
            }
            case 5: 
            case 10: {
                this.handleHelpKey(keyCode);
                return;
            }
            case 6: 
            case 7: {
                this.handleEndKey(keyCode);
                return;
            }
            case 8: {
                this.handleIntroKey(keyCode);
                return;
            }
            case 11: {
                this.handleCloseKey(keyCode);
                return;
            }
            case 4: {
                return;
            }
        }
    }

    /**
     * Only gameplay uses key releases, to stop the left head.
     */
    public final void keyReleased(int keyCode) {
        switch (this.screenState) {
            case 0: {
                this.handleGameKeyReleased(keyCode);
                return;
            }
        }
    }

    /**
     * Handles a press during play: -1 and the UP and FIRE actions start a jump only from the
     * ground, reusing the direction of a just-released move key; -2 is ignored and -7 opens the
     * menu. 5001 and 5000 jump while moving right or left, and RIGHT and LEFT only move. Each of
     * these calls updatePlayerInput at once, so the head steps a slot without waiting for the next
     * frame.
     */
    public final void handleGameKey(int keyCode) {
        switch (keyCode) {
            case -2: {
                return;
            }
            case -1: {
                if (this.leftJumpHeight != 0) return;
                if (this.lastKeyDir != 0) {
                    this.moveDir = this.lastKeyDir;
                }
                // Energy 10 gives an initial velocity of 5; height 1 marks the head as airborne so
                // tick starts calling updateLeftJump.
                this.leftJumpVel = (this.leftJumpEnergy = 10) >> 1;
                this.leftJumpHeight = 1;
                this.updatePlayerInput();
                return;
            }
            case -7: {
                this.showMenu(0);
                return;
            }
        }
        int ga = this.getGameAction(keyCode);
        switch (ga = this.mapKey(keyCode, ga)) {
            case RIGHT: 
            case 5001: {
                this.moveDir = 1;
                if (ga == 5001) {
                    this.leftJumpVel = (this.leftJumpEnergy = 10) >> 1;
                    this.leftJumpHeight = 1;
                }
                this.updatePlayerInput();
                return;
            }
            case UP: 
            case FIRE: 
            case KEY_NUM0: {
                System.out.println("keyp0: keyCode=" + keyCode + ", ga=" + ga + ", xm_last=" + this.lastKeyDir);
                if (this.leftJumpHeight != 0) return;
                if (this.lastKeyDir != 0) {
                    this.moveDir = this.lastKeyDir;
                }
                this.leftJumpVel = (this.leftJumpEnergy = 10) >> 1;
                this.leftJumpHeight = 1;
                this.updatePlayerInput();
                return;
            }
            case 5000: 
            case LEFT: {
                this.moveDir = -1;
                if (ga == 5000) {
                    this.leftJumpVel = (this.leftJumpEnergy = 10) >> 1;
                    this.leftJumpHeight = 1;
                }
                this.updatePlayerInput();
                return;
            }
        }
    }

    /**
     * State 1 reacts only to -6 and -7, both opening the main menu.
     */
    public final void handleMenuKey(int keyCode) {
        switch (keyCode) {
            case -6: 
            case -7: {
                this.showMenu(0);
                return;
            }
        }
    }

    /**
     * On the exit confirmation, -6 or -5 ends the application through the MIDlet and -7 returns to
     * the main menu.
     */
    public final void handleCloseKey(int keyCode) {
        switch (keyCode) {
            case -6: 
            case -5: {
                this.midlet.destroyApp(false);
                return;
            }
            case -7: {
                this.showMenu(0);
                return;
            }
        }
    }

    /**
     * -6 or -5 resume play with a HUD redraw; -48 or -7 open the main menu with entry 0 selected,
     * which is Continue while a match is in progress.
     */
    public final void handlePauseKey(int keyCode) {
        switch (keyCode) {
            case -6: 
            case -5: {
                this.screenState = 0;
                this.needsRedraw = 1;
                return;
            }
            case -48: 
            case -7: {
                this.showMenu(0);
                return;
            }
        }
    }

    /**
     * Lets the menu move its selection, then acts on -7 (exit confirmation) or a select key.
     * Subtracting hasGameProgress aligns both menu layouts, so Continue maps to -1 and New Game,
     * Level, Instruction, Sound and About to 0 through 4.
     */
    public final void handleMainMenuKey(int keyCode) {
        this.menu.moveSelection(keyCode);
        switch (keyCode) {
            case -7: {
                this.screenState = 11;
                return;
            }
            case KEY_NUM4: 
            case KEY_NUM5: 
            case KEY_NUM6: 
            case -6: 
            case -5: {
                switch (this.menu.selected - this.hasGameProgress) {
                    case 0: {
                        this.startRound(0);
                        return;
                    }
                    case -1: {
                        this.showPause();
                        return;
                    }
                    case 1: {
                        // Changing the level abandons an unfinished match: progress is cleared,
                        // the level advances and is saved, and the menu is rebuilt without
                        // Continue with the level entry, index 1, selected. menuBusy keeps
                        // paintMenu from drawing while the menu is replaced.
                        if (this.hasGameProgress == 1) {
                            this.hasGameProgress = 0;
                            this.menuBusy = 1;
                            this.cycleLevel();
                            this.showMenu(1);
                            this.sleepFor(50);
                            this.menuBusy = 0;
                            return;
                        }
                        this.menuBusy = 1;
                        this.cycleLevel();
                        this.sleepFor(10);
                        this.menuBusy = 0;
                        return;
                    }
                    case 2: {
                        this.loadHelpScreen();
                        return;
                    }
                    case 3: {
                        this.toggleSound();
                        return;
                    }
                    case 4: {
                        this.loadAboutImages();
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Select shows the next help page, starting where the last drawWrappedText stopped, or the
     * about screen once the controls page is up; -7 returns to the menu with Instruction selected,
     * index 2 plus one when Continue is present.
     */
    public final void handleHelpKey(int keyCode) {
        switch (keyCode) {
            case -6: 
            case -5: {
                if (this.helpTextPos != 1000) {
                    this.helpTextPos = this.helpScrollPos;
                    return;
                }
                this.loadAboutImages();
                return;
            }
            case -7: {
                this.showMenu(2 + this.hasGameProgress);
                return;
            }
        }
    }

    /**
     * On the win or lose screen, select starts a new match; skipRepaint stops run from repainting
     * while startRound swaps the background and resets state.
     */
    public final void handleEndKey(int keyCode) {
        switch (keyCode) {
            case -6: 
            case -5: {
                this.skipRepaint = 1;
                this.needsRedraw = 1;
                this.startRound(0);
                this.skipRepaint = 0;
                return;
            }
            case -7: {
                this.showMenu(0);
                return;
            }
        }
    }

    /**
     * Any of these keys skips the splash and opens the main menu.
     */
    public final void handleIntroKey(int keyCode) {
        switch (keyCode) {
            case -7: 
            case -6: 
            case -5: 
            case -10: {
                this.showMenu(0);
                return;
            }
        }
    }

    /**
     * Releasing a move key stops the head and remembers the direction in lastKeyDir for a jump
     * pressed right after.
     */
    public final void handleGameKeyReleased(int keyCode) {
        int ga = this.getGameAction(keyCode);
        switch (ga = this.mapKey(keyCode, ga)) {
            case 5000: 
            case LEFT: {
                this.moveDir = 0;
                this.lastKeyDir = -1;
                return;
            }
            case RIGHT: 
            case 5001: {
                this.moveDir = 0;
                this.lastKeyDir = 1;
                return;
            }
        }
    }

    /**
     * Appends an obstacle with its pixel values converted to fixed point; the arrays hold two, so
     * a third call throws ArrayIndexOutOfBoundsException.
     */
    public final void addObstacle(int x, int y, int w, int h, int slope, int kind) {
        this.obstacleX[this.obstacleCount] = x << 6;
        this.obstacleY[this.obstacleCount] = y << 6;
        this.obstacleWidth[this.obstacleCount] = w << 6;
        this.obstacleHeight[this.obstacleCount] = h << 6;
        this.obstacleSlope[this.obstacleCount] = slope;
        this.obstacleKind[this.obstacleCount] = kind;
        this.obstacleCount = this.obstacleCount + 1;
    }

    /**
     * Reads level, sound flag and progress flag from record 1 and, when progress is set, twenty
     * match fields in the exact order saveGame writes them. A store that does not exist or cannot
     * be read leaves the defaults, an IOException such as a short record keeps the fields read so
     * far, and the finally closes an opened store.
     */
    private final void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore(this.recordStoreName, false);
            try {
                byte[] data = store.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                this.level = in.readInt();
                soundOn = in.readInt();
                this.hasGameProgress = in.readInt();
                if (this.hasGameProgress != 0) {
                    this.scores[0] = in.readInt();
                    this.scores[1] = in.readInt();
                    this.scoringSide = in.readInt();
                    this.rallyStarted = in.readInt();
                    this.ballVel.x = in.readInt();
                    this.ballVel.y = in.readInt();
                    this.leftSlot = in.readInt();
                    this.ballSpeed = in.readInt();
                    this.rallyCount = in.readInt();
                    this.rightSlot = in.readInt();
                    this.leftJumpHeight = in.readInt();
                    this.rightJumpHeight = in.readInt();
                    this.hitStreak = in.readInt();
                    this.moveDir = in.readInt();
                    this.ballSide = in.readInt();
                    this.ballPos.x = in.readInt();
                    this.ballPos.y = in.readInt();
                    this.aiTargetSlot = in.readInt();
                    this.ballFrameStep = in.readInt();
                    this.serveTimer = in.readInt();
                }
            }
            catch (IOException e) {
                System.out.println(e);
            }
            finally {
                store.closeRecordStore();
            }
        }
        catch (RecordStoreNotFoundException e) {
        }
        catch (RecordStoreException e) {
        }
    }

    /**
     * Shows the splash and stamps the time that paintSplash measures its two seconds from.
     */
    public final void startIntro() {
        this.screenState = 8;
        this.introTick = 0;
        this.introStartTime = System.currentTimeMillis();
    }

    /**
     * Enters the lose state, restarts the lamp sprite and plays clip 5.
     */
    public final void showLoseScreen() {
        this.screenState = 7;
        this.lampSprite.running = true;
        SolvatecCanvas.playTrack(5, true);
    }

    /**
     * Moves lufi idx up by its speed on each paint of the win screen, respawning it below the
     * field once it is above y -20. The x jitter (randomInt(17) - 8) / 8 is -1 or 1 only for the
     * extreme draws -8 and 8, so the lufi shifts a pixel with chance 2/17. The frame comes from y,
     * and +50 keeps the dividend positive for the y values reached.
     */
    public final void updateLufi(int idx) {
        if (this.lufis[idx].y < -20) {
            this.spawnLufi(idx);
        }
        this.lufiY[idx] = this.lufiY[idx] - this.lufiSpeed[idx];
        this.lufis[idx].setPosition(this.lufis[idx].x + (this.randomInt(17) - 8) / 8, this.lufiY[idx] >> 4);
        this.lufis[idx].counter = (this.lufis[idx].y + 50) / 5 % 3;
    }

    /**
     * Places lufi idx below the field at y 110 to 179 and x 5 to 145, with a random frame and a
     * rise of 6 to 9 sixteenths of a pixel per paint.
     */
    public final void spawnLufi(int idx) {
        this.lufiY[idx] = 110 + this.randomInt(70) << 4;
        this.lufis[idx].setPosition(5 + this.randomInt(141), this.lufiY[idx] >> 4);
        this.lufis[idx].counter = this.randomInt(3);
        this.lufiSpeed[idx] = this.randomInt(4) + 6;
    }

    /**
     * Begins a new match with both scores 0 and the given side serving; loadBackground also
     * switches to play. Ambient sprites are rescheduled as in the constructor, and clip 2 plays
     * only when the left side serves.
     */
    public final void startRound(int scoringSide) {
        this.justStarted = true;
        this.hasGameProgress = 1;
        this.loadBackground();
        if (scoringSide == 0) {
            SolvatecCanvas.playTrack(2, true);
        }
        this.vereb.running = false;
        for (int idx = 0; idx < 3; ++idx) {
            this.flyers[idx].running = false;
        }
        this.verebDelay = -200 - this.randomInt(500);
        for (int idx = 0; idx < 3; ++idx) {
            this.flyerDelay[idx] = -300 - this.randomInt(1000);
        }
        this.scores[1] = 0;
        this.scores[0] = 0;
        this.rightSlot = 3;
        this.scoringSide = scoringSide;
        this.resetRally(scoringSide);
    }

    public final void clearBackground() {
        this.background = null;
    }

    /**
     * Loads the court image for level, the Easy image for unknown values, and enters play state
     * whether or not the load succeeded; showPause overrides the state afterwards.
     */
    public final void loadBackground() {
        this.background = null;
        try {
            switch (this.level) {
                case 0: {
                this.background = Image.createImage("/beach1.png");
                    break;
                }
                case 1: {
                    this.background = Image.createImage("/beach2.png");
                    break;
                }
                case 2: {
                    this.background = Image.createImage("/beach3.png");
                    break;
                }
                default: {
                    this.background = Image.createImage("/beach1.png");
                    break;
                }
            }
        }
        catch (Exception e) {
            System.out.println("img load2: " + e);
        }
        this.screenState = 0;
    }

    /**
     * Sleeps for millis and returns true unless interrupted; 0 or less returns at once. Being
     * synchronized, it holds the canvas lock while sleeping.
     */
    private final synchronized boolean sleepFor(long millis) {
        if (millis <= 0L) {
            return true;
        }
        try {
            Thread.sleep(millis);
            return true;
        }
        catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Frees the about, logo and background images, then builds a fresh menu matching
     * hasGameProgress and selects selectedIndex, which callers give in the layout that menu will
     * have.
     */
    public final void showMenu(int selectedIndex) {
        this.p2pImage = null;
        this.logoImage = null;
        this.clearBackground();
        this.menuFrame = 0;
        this.screenState = 3;
        this.introTick = 0;
        this.buildMenu(this.hasGameProgress);
        this.menu.selected = selectedIndex;
    }

    /**
     * Advances level through 0, 1, 2 and back to 0, relabels the level entry at index 1 +
     * hasGameProgress and saves the setting.
     */
    public final void cycleLevel() {
        ++this.level;
        this.level %= 3;
        this.showLevelLabel(1 + this.hasGameProgress);
        this.saveGame();
    }

    /**
     * Makes the computer head jump from the ground with the same energy 10 as the player and
     * remembers direction, -1, 0 or 1, for the steering branch of updateAi; swingCooldown 50 holds
     * off further jump checks.
     */
    public final void startJump(int direction) {
        if (this.rightJumpHeight == 0) {
            this.swingCooldown = 50;
            this.rightJumpVel = (this.rightJumpEnergy = 10) >> 1;
            this.rightJumpHeight = 1;
            this.lastHitDir = direction;
        }
    }

    /**
     * Moves the computer's head one frame. During its own serve a scripted routine walks to a
     * serve slot and jumps; otherwise it picks aiTargetSlot from where the ball is and the level,
     * may start a jump, and steps one slot toward the target on frames the level allows. ballX is
     * shifted left by one pixel to match where paintGame draws the ball.
     */
    public final void updateAi() {
        ++this.aiTick;
        int ballX = (this.ballPos.x >> 6) - 1;
        int ballY = this.ballPos.y >> 6;
        this.prevRightSlot = this.rightSlot;
        // Serve script driven by serveTimer: above 30 the head walks to slot 0, at 15 it picks a
        // serve slot (3 to 5, or on Hard 2 to 7 with 3 turned into slot 2 and direction 1, and 7
        // given direction -1), and at 2 it jumps with serveDir as direction. A leftward serve from
        // slot 7 switches the target to 0 at the jump, so the head walks back while airborne.
        if (this.rallyStarted == 0 && this.ballSide == 1) {
            if (this.serveTimer > 30) {
                this.aiTargetSlot = 0;
            } else if (this.serveTimer == 15) {
                this.serveDir = 0;
                this.aiTargetSlot = 3 + this.randomInt(3);
                if (this.level == 2) {
                    this.aiTargetSlot = 2 + this.randomInt(6);
                    if (this.aiTargetSlot == 3) {
                        this.serveDir = 1;
                        this.aiTargetSlot = 2;
                    } else if (this.aiTargetSlot == 7) {
                        this.serveDir = -1;
                    }
                }
            } else if (this.serveTimer == 2) {
                if (this.aiTargetSlot == 7 && this.serveDir == -1) {
                    this.aiTargetSlot = 0;
                }
                this.startJump(this.serveDir);
            }
            if (this.serveTimer > 0) {
                this.serveTimer = this.serveTimer - 1;
            }
            if (this.aiTargetSlot < 0) {
                this.aiTargetSlot = 0;
            }
            if (this.aiTargetSlot > 7) {
                this.aiTargetSlot = 7;
            }
            // During the serve the head moves one slot every frame whatever the level.
            if (this.rightSlot < this.aiTargetSlot) {
                ++this.rightSlot;
                return;
            }
            if (this.rightSlot > this.aiTargetSlot) {
                --this.rightSlot;
            }
            return;
        }
        // Ball on the player's half: the head waits at a level-dependent slot, Hard at 4, Easy at
        // 6 while rallyCount is at most 1 and 1 after, and Normal at 7 for 350 of every 512 frames
        // and 2 for the rest.
        if (ballX < this.centerX - (this.ballHalfWidth >> 1)) {
            if (this.level == 2) {
                this.aiTargetSlot = 4;
            } else if (this.level == 0) {
                if (this.rallyCount > 1) {
                    this.aiTargetSlot = 1;
                } else {
                    this.aiTargetSlot = 6;
                }
            } else if ((this.aiTick & 511) < 350) {
                this.aiTargetSlot = 7;
            } else {
                this.aiTargetSlot = 2;
            }
        } else if (this.rightJumpHeight != 0 && this.lastHitDir != 0 && this.swingCooldown > 20) {
            if (this.lastHitDir == -1) {
                this.aiTargetSlot = 0;
            } else {
                this.aiTargetSlot = 6;
            }
        } else {
            // Tracking: target the slot under a point 4 pixels left of the ball, or 2 pixels right
            // of it within three half-widths of the right wall. Example with rightBaseX 65 and
            // ballX 90: (86 - 65) / 5 = 4.
            int paddleX = this.rightBaseX + 5 * this.rightSlot;
            int ballTargetX = ballX > this.width - 3 * this.ballHalfWidth ? ballX + 2 : ballX - 4;
            this.aiTargetSlot = (ballTargetX - this.rightBaseX) / 5;
            // On Hard a fast, high ball, with |ballVel.x| above 93 and y more than a head height
            // above baseY, keeps the target within 1 to 5.
            if (this.level == 2 && Math.abs(this.ballVel.x) > 93 && ballY < this.baseY - this.headWidth) {
                if (this.aiTargetSlot > 5) {
                    this.aiTargetSlot = 5;
                }
                if (this.aiTargetSlot < 1) {
                    this.aiTargetSlot = 1;
                }
            }
            // Jump checks run every frame above Easy but only on 3 of every 8 frames on Easy. They
            // look for the ball at head height near the head's left edge, at head height while not
            // moving right faster than 13, or near paddleX + 4 while moving left; each needs
            // swingCooldown 0 and a hitStreak limit, so no jump is tried when the next touch would
            // be the fourth.
            if (this.level > 0 || (this.aiTick & 7) < 3) {
                if (Math.abs(ballX - (paddleX - 1)) < this.ballHalfWidth && Math.abs(ballY - (this.baseY - this.ballHalfWidth)) < this.ballHalfWidth && (this.ballVel.y > -53 && this.ballVel.y < 160 || this.leftSlot > 9) && Math.abs(this.ballVel.x) < 133 && this.swingCooldown == 0 && this.hitStreak < 3) {
                    this.startJump(0);
                } else if (Math.abs(ballY - (this.baseY - this.ballHalfWidth)) < this.ballHalfWidth && (this.ballVel.y > -53 && this.ballVel.y < 160 || this.leftSlot > 9) && this.ballVel.x < 13 && this.swingCooldown == 0 && this.hitStreak < 2 && (this.leftSlot < 8 || this.leftSlot > 9)) {
                    this.startJump(0);
                } else if (Math.abs(ballX - (paddleX + 4)) < this.ballHalfWidth && Math.abs(ballY - (this.baseY - this.ballHalfWidth)) < this.ballHalfWidth && this.ballVel.x < -67 && Math.abs(this.ballVel.y) < 40 && this.swingCooldown == 0 && this.hitStreak > 0 && this.hitStreak < 3) {
                    this.startJump(0);
                }
            }
            // A ball below baseY keeps the target at slot 2 or beyond, and on Easy early in a
            // rally a rightward ball caps it at 5.
            if (ballY > this.baseY && this.aiTargetSlot < 2) {
                this.aiTargetSlot = 2;
            }
            if (this.level == 0 && this.rallyCount < 2 && this.aiTargetSlot > 5 && this.ballVel.x > 0) {
                this.aiTargetSlot = 5;
            }
        }
        if (this.aiTargetSlot < 0) {
            this.aiTargetSlot = 0;
        }
        if (this.aiTargetSlot > 7) {
            this.aiTargetSlot = 7;
        }
        // Movement throttle: Hard moves every frame, Easy on 41 of every 64 frames and Normal on
        // 22 of every 32, and any level moves every frame while swingCooldown runs.
        if (this.level == 2 || this.swingCooldown > 0 || (this.level == 0 && (this.aiTick & 63) < 41) || (this.level == 1 && (this.aiTick & 31) < 22)) {
            if (this.rightSlot < this.aiTargetSlot) {
                ++this.rightSlot;
            } else if (this.rightSlot > this.aiTargetSlot) {
                --this.rightSlot;
            }
        }
        if (this.swingCooldown > 0) {
            this.swingCooldown = this.swingCooldown - 1;
        }
        // If the head touched the ball while the ball also hit the net, a step toward the net is
        // taken back.
        if (this.hitState == 4 && this.rightSlot < this.prevRightSlot) {
            this.rightSlot = this.prevRightSlot;
        }
    }

    /**
     * Keeps the first Graphics it receives in screen and draws all frames through that object via
     * paintState.
     */
    public final void paint(Graphics g) {
        if (this.screen == null) {
            this.screen = g;
        }
        this.paintState();
    }

    /**
     * Reloads the court image, which also sets play state, then overrides it with pause and asks
     * for a HUD redraw.
     */
    public final void showPause() {
        this.loadBackground();
        this.screenState = 2;
        this.needsRedraw = 1;
    }

    /**
     * Plays clip trackId through AudioClip. With sound off any clip is stopped and nothing plays;
     * forceRestart stops the current clip first, which resets currentTrack so the same id starts
     * again, and without it a request for the id already recorded as current is ignored. Ids 1 to
     * 10 select clip files, id 0 is recorded as current but plays nothing, any other id reuses the
     * last path, and errors creating or playing the clip are swallowed.
     */
    public final static void playTrack(int trackId, boolean forceRestart) {
        System.out.print("In Play ");
        System.out.println(trackId);
        if (soundOn == 0) {
            SolvatecCanvas.stopMusic();
            return;
        }
        if (forceRestart) {
            SolvatecCanvas.stopMusic();
        }
        if (trackId == currentTrack) {
            return;
        }
        if (AudioClip.isSupported()) {
            currentTrack = trackId;
            switch (trackId) {
                case 1: {
                    currentTrackPath = "/gamemusic.mmf";
                    break;
                }
                case 9: {
                    currentTrackPath = "/ball1.mmf";
                    break;
                }
                case 10: {
                    currentTrackPath = "/ball2.mmf";
                    break;
                }
                case 7: {
                    currentTrackPath = "/jump1.mmf";
                    break;
                }
                case 8: {
                    currentTrackPath = "/jump2.mmf";
                    break;
                }
                case 2: {
                    currentTrackPath = "/start.mmf";
                    break;
                }
                case 6: {
                    currentTrackPath = "/victory.mmf";
                    break;
                }
                case 5: {
                    currentTrackPath = "/lose.mmf";
                    break;
                }
                case 3: {
                    currentTrackPath = "/gol1.mmf";
                    break;
                }
                case 4: {
                    currentTrackPath = "/gol2.mmf";
                    break;
                }
                case 0: {
                    return;
                }
            }
            try {
                currentClip = new AudioClip(1, currentTrackPath);
                currentClip.play(1, 5);
            }
            catch (Exception exception) {
            }
        }
    }

    /**
     * Sets up a serve for scoringSide: ball still, gravity off until a head touches it, both heads
     * grounded, the left head at slot 0 and the streak cleared. The ball hangs serveOffset pixels
     * from the server's wall at minBallY, for example 20 pixels or 1280 in fixed point with a
     * 10-pixel ball, and a right-side serve arms the 35-frame serve script.
     */
    public final void resetRally(int scoringSide) {
        this.rallyStarted = 0;
        this.lampSprite.running = true;
        this.ballVel.set(0, 0);
        this.leftSlot = 0;
        this.ballSpeed = 2;
        this.rallyCount = 0;
        if (scoringSide == 0) {
            this.ballFrameStep = 1;
            this.aiTargetSlot = 3;
        } else {
            this.ballFrameStep = -1;
            this.aiTargetSlot = 3;
            this.serveTimer = 35;
        }
        // Previous slots are synchronized so the first hit sees no head movement unless a head
        // moves first.
        this.prevLeftSlot = this.leftSlot;
        this.prevRightSlot = this.rightSlot;
        this.rightJumpHeight = 0;
        this.leftJumpHeight = 0;
        this.hitStreak = 0;
        this.moveDir = 0;
        this.ballSide = scoringSide;
        if (scoringSide == 0) {
            this.ballPos.set(this.serveOffset << 6, this.minBallY << 6);
        } else {
            this.ballPos.set(this.width - this.serveOffset << 6, this.minBallY << 6);
        }
        this.needsRedraw = 1;
    }

    /**
     * Takes the absolute value of a random int and reduces it modulo bound; bound 0 throws
     * ArithmeticException.
     */
    public final int randomInt(int bound) {
        return Math.abs(this.rng.nextInt()) % bound;
    }

    /**
     * Main loop while running is true. In play each iteration sleeps the level's frame delay, runs
     * physics, then the AI, then the vereb and flyer schedulers, then scores a pending point and
     * applies the player's input. Other screens idle 1 ms per iteration, and every iteration
     * repaints synchronously unless skipRepaint is set.
     */
    public final void run() {
        while (this.running) {
            if (this.screenState == 0) {
                this.sleepFor(frameDelays[this.level]);
                this.tick();
                this.updateAi();
                // Each ambient scheduler works the same way: 1 advances a running pass, 0 starts
                // one, and a negative value counts up by one.
                if (this.verebDelay == 1) {
                    this.updateVereb();
                } else if (this.verebDelay == 0) {
                    this.startVereb();
                } else {
                    ++this.verebDelay;
                }
                for (int idx = 0; idx < 3; ++idx) {
                    if (this.flyerDelay[idx] == 1) {
                        this.updateFlyer(idx);
                        continue;
                    }
                    if (this.flyerDelay[idx] == 0) {
                        this.startFlyer(idx);
                        continue;
                    }
                    ++this.flyerDelay[idx];
                }
                if (this.goalPending == 1) {
                    this.scorePoint();
                }
                this.updatePlayerInput();
            } else {
                this.sleepFor(1L);
            }
            if (this.skipRepaint != 0) continue;
            this.refresh();
        }
    }

    /**
     * Writes level, sound flag and progress flag, then the twenty match fields when a match is in
     * progress, as one record; the first save adds the record, which a new store numbers 1, and
     * later saves overwrite record 1. Failures writing or storing are swallowed, and the finally
     * closes an opened store.
     */
    public final void saveGame() {
        try {
            RecordStore store = RecordStore.openRecordStore(this.recordStoreName, true);
            try {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bout);
                out.writeInt(this.level);
                out.writeInt(soundOn);
                out.writeInt(this.hasGameProgress);
                if (this.hasGameProgress != 0) {
                    out.writeInt(this.scores[0]);
                    out.writeInt(this.scores[1]);
                    out.writeInt(this.scoringSide);
                    out.writeInt(this.rallyStarted);
                    out.writeInt(this.ballVel.x);
                    out.writeInt(this.ballVel.y);
                    out.writeInt(this.leftSlot);
                    out.writeInt(this.ballSpeed);
                    out.writeInt(this.rallyCount);
                    out.writeInt(this.rightSlot);
                    out.writeInt(this.leftJumpHeight);
                    out.writeInt(this.rightJumpHeight);
                    out.writeInt(this.hitStreak);
                    out.writeInt(this.moveDir);
                    out.writeInt(this.ballSide);
                    out.writeInt(this.ballPos.x);
                    out.writeInt(this.ballPos.y);
                    out.writeInt(this.aiTargetSlot);
                    out.writeInt(this.ballFrameStep);
                    out.writeInt(this.serveTimer);
                }
                byte[] data = bout.toByteArray();
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            }
            catch (IOException err) {
            }
            finally {
                store.closeRecordStore();
            }
        }
        catch (RecordStoreFullException e) {
        }
        catch (RecordStoreException e) {
        }
    }

    /**
     * Builds the main menu: with a match in progress Continue comes first and there are six
     * entries, otherwise five; Level and Sound are labelled from the current settings at 1 and 3,
     * shifted by one when Continue is present.
     */
    private final void buildMenu(int hasProgress) {
        int count = hasProgress > 0 ? 6 : 5;
        int idx = 0;
        this.menu = new ListMenu("Solvatec", count);
        if (hasProgress > 0) {
            this.menu.setItem(idx++, menuLabels[0]);
        }
        this.menu.setItem(idx++, menuLabels[1]);
        this.showLevelLabel(idx++);
        this.menu.setItem(idx++, menuLabels[2]);
        this.showSoundLabel(idx++);
        this.menu.setItem(idx, menuLabels[3]);
    }

    /**
     * Clamps a level outside 0 to 2, as could be read from the record store, to Easy before
     * indexing levelNames.
     */
    private final void showLevelLabel(int idx) {
        if (this.level < 0 || this.level > 2) {
            this.level = 0;
        }
        this.menu.setItem(idx, "Level: " + levelNames[this.level]);
    }

    private final void showSoundLabel(int idx) {
        this.menu.setItem(idx, "Sound: " + (soundOn == 0 ? "Off" : "On"));
    }

    /**
     * Maps a jump height to a shadow frame: below 4 gives 0, 4 to 14 gives 1, 15 to 17 gives 2, 18
     * to 20 gives 3 and above 20 gives 4, for which paintGame draws no shadow. With jumps peaking
     * at 26 the shadow vanishes near the top of each jump.
     */
    public final int frameForPower(int power) {
        if (power < 4) {
            return 0;
        }
        if (power > 20) {
            return 4;
        }
        if (power > 17) {
            return 3;
        }
        if (power <= 14) {
            return 1;
        }
        return 2;
    }

    /**
     * Flips soundOn between 0 and 1 and calls playTrack for the music, which stops sound when now
     * off and restarts the music when on; the Sound entry at 3 + hasGameProgress is relabelled and
     * the setting saved.
     */
    public final void toggleSound() {
        ++soundOn;
        soundOn %= 2;
        SolvatecCanvas.playTrack(1, true);
        this.showSoundLabel(3 + this.hasGameProgress);
        this.saveGame();
    }

    /**
     * Cuts src into parts horizontal strips of equal height by drawing it into new mutable images
     * shifted up by one strip per index, anchor 20 being TOP | LEFT; rows beyond parts * slice are
     * dropped.
     */
    public final Image[] splitImage(Image src, int parts) {
        Image[] frames = new Image[parts];
        if (src == null) {
            System.out.println("sv: src is null");
        }
        int imgWidth = src.getWidth();
        int imgHeight = src.getHeight();
        if (imgHeight < 0) {
            imgHeight += 256;
        }
        int slice = imgHeight / parts;
        for (int idx = 0; idx < parts; ++idx) {
            frames[idx] = Image.createImage(imgWidth, slice);
            frames[idx].getGraphics().drawImage(src, 0, -idx * slice, 20);
        }
        return frames;
    }

    /**
     * repaint only queues a paint; serviceRepaints waits for it, so run does not start the next
     * frame before the current one is drawn.
     */
    public final void refresh() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * When AudioClip is supported, stops the current clip, forgets the current track and requests
     * garbage collection; otherwise it does nothing.
     */
    public final static void stopMusic() {
        if (AudioClip.isSupported()) {
            if (currentClip != null) {
                currentClip.stop();
            }
            currentTrack = -1;
            System.gc();
        }
    }

    /**
     * Steps the left head one slot in moveDir within slots 0 to 13 and records the old slot for
     * hit velocity. A rightward step is refused while hitState is 3, when the head touches a ball
     * that also touches the net. lastKeyDir is cleared on each call, so the released-direction
     * carry-over lasts until the next frame at most.
     */
    public final void updatePlayerInput() {
        this.prevLeftSlot = this.leftSlot;
        this.lastKeyDir = 0;
        if (this.moveDir == -1 && this.leftSlot > 0) {
            this.leftSlot = this.leftSlot - 1;
        }
        if (this.moveDir == 1 && this.leftSlot < 13 && this.hitState != 3) {
            this.leftSlot = this.leftSlot + 1;
        }
    }

    /**
     * Draws image with its top-left corner at x, y; anchor 20 is TOP | LEFT.
     */
    public final void drawFrame(Graphics g, Image image, int[] size, int x, int y) {
        g.drawImage(image, x, y, 20);
    }

    /**
     * Draws frame number frame of a vertical strip by clipping to one frame cell and shifting the
     * image up by that many frame heights. When y is negative the clip starts at 0 and shrinks by
     * the part above the screen, so y = -4 with 12-pixel frames clips to 8 rows. The clip is reset
     * to the full screen afterwards.
     */
    public final void drawClippedFrame(Graphics g, Image image, int frame, int[] size, int x, int y) {
        g.setClip(x, y < 0 ? 0 : y, size[0], y < 0 ? size[1] + y : size[1]);
        g.drawImage(image, x, y - frame * size[1], 20);
        g.setClip(0, 0, this.width, this.height);
    }

    /**
     * Same frame drawing, but the clip is first limited to the field above y 106, so sprites
     * rising from below stay hidden until they cross the score bar's top edge.
     */
    public final void drawFrameAboveNet(Graphics g, Image image, int frame, int[] size, int x, int y) {
        g.setClip(0, 0, this.width, 106);
        g.clipRect(x, y, size[0], size[1]);
        g.drawImage(image, x, y - frame * size[1], 20);
        g.setClip(0, 0, this.width, this.height);
    }

    /**
     * Clears the whole screen to black and, when title is given, draws it centred at the top
     * (anchor 17 is TOP | HCENTER) and switches to the body text colour; with null the title
     * colour stays set.
     */
    private final void drawCenteredText(Graphics g, String title) {
        g.setColor(0);
        g.fillRect(0, 0, this.width, this.height);
        g.setColor(29629);
        g.setFont(this.font);
        if (title != null) {
            g.drawString(title, this.centerX, 1, 17);
            g.setColor(12570101);
        }
    }

    /**
     * Draws the exit confirmation on a black screen: the message wrapped with its bottom 10 pixels
     * above the centre (anchor 33 is BOTTOM | HCENTER), a fixed second line starting at the
     * centre, and two labels in the bottom corners, left first.
     */
    public final void drawExitConfirm(Graphics g, String message) {
        drawCenteredText(g, null);
        drawWrappedText(g, message, 0, this.centerX, this.centerY - 10, this.width, this.centerY, 1, 33);
        g.setColor(12570101);
        drawWrappedText(g, "\u0412\u044b \u0443\u0432\u0435\u0440\u0435\u043d\u044b?", 0, this.centerX, this.centerY, this.width, this.centerY, 1, 17);
        drawLabel(g, "\u0414\u0430", 1);
        drawLabel(g, "\u041d\u0435\u0442", 0);
    }

    // draws the score bar below the field; y <= 0 draws the hit-streak lamps instead of the oval
    private final void drawHud(int y) {
        // Anchor 6 is VCENTER | LEFT, so digits and lamps are centred on y unless the lamp layout
        // below switches to TOP | LEFT.
        int anchor = 6;
        this.screen.setColor(0);
        // The bar fills everything below the 106-pixel field; for example a 128-pixel canvas gives
        // height 146 and a 40-pixel bar.
        int hudHeight = this.height - 106;
        this.screen.fillRect(0, 106, this.width, hudHeight);
        if (y <= 0) {
            int lampWidth = this.lampLeft.getWidth();
            if (hudHeight - lampWidth > 9 || this.hitStreak == 0 && this.justStarted) {
                this.justStarted = false;
            }
            // A bar more than 9 pixels taller than a lamp is wide places the row near its top, an
            // eighth of the bar down, with TOP | LEFT; otherwise the row is centred vertically.
            // With a 40-pixel bar that is y 112.
            if (hudHeight - lampWidth > 9) {
                anchor = 20;
                y = 107 + hudHeight / 8;
            } else {
                y = 106 + hudHeight / 2;
            }
            // One lamp per touch in hitStreak, filled from the left edge for side 0 and from the
            // right edge for side 1.
            for (int idx = 0; idx < this.hitStreak; ++idx) {
                if (this.ballSide == 0) {
                    this.screen.drawImage(this.lampLeft, idx * lampWidth, y, anchor);
                } else {
                    this.screen.drawImage(this.lampRight, this.width - (idx + 1) * lampWidth, y, anchor);
                }
            }
        } else {
            // For y above 0 the scores sit in a filled oval, 52 pixels wide and 10 taller than a
            // digit, in the black left from the bar fill.
            int ovalHeight = this.digitImages[0].getHeight() + 10;
            this.screen.fillArc(this.centerX - 26, y - ovalHeight / 2, 52, ovalHeight, 0, 360);
        }
        this.screen.drawImage(this.digitImages[7], this.centerX - 7, y, anchor);
        // Scores outside 0 to 6 have no digit image and are skipped.
        if (this.scores[0] >= 0 && this.scores[0] <= 6) {
            this.screen.drawImage(this.digitImages[this.scores[0]], this.centerX - 20, y, anchor);
        }
        if (this.scores[1] >= 0 && this.scores[1] <= 6) {
            this.screen.drawImage(this.digitImages[this.scores[1]], this.centerX + 5, y, anchor);
        }
    }

    /**
     * Draws a small boxed label at the bottom right for position 0, the bottom left for 1 and
     * centred at half height for any other value; the box is 5 pixels wider and 3 taller than the
     * text.
     */
    public final void drawLabel(Graphics g, String text, int position) {
        Font labelFont = this.smallFont;
        g.setFont(labelFont);
        int boxWidth = labelFont.stringWidth(text) + 5;
        int boxHeight = labelFont.getHeight() + 3;
        int bottom = this.height;
        int left;
        switch (position) {
            case 0: {
                left = this.width - boxWidth - 1;
                break;
            }
            case 1: {
                left = 0;
                break;
            }
            default: {
                left = (this.width - boxWidth) / 2;
                bottom /= 2;
                break;
            }
        }
        g.setColor(7354);
        g.fillRect(left, bottom - boxHeight, boxWidth, boxHeight);
        g.setColor(12570101);
        g.drawString(text, left + 3, bottom - boxHeight + 2, 20);
    }

    // word-wraps text from start into wrapOffsets and draws it; returns where drawing stopped
    private final int drawWrappedText(Graphics g, String text, int start, int x, int y, int maxWidth, int maxHeight, int gap, int anchor) {
        Font textFont = g.getFont();
        // Line height adds lineSpacing above and below the font height.
        int lineHeight = textFont.getHeight() + this.lineSpacing * 2;
        int length = text.length();
        int remaining = maxHeight;
        int lineEnd = -1;
        int[] offsets = this.wrapOffsets;
        int lineStart = start;
        offsets[0] = start;
        this.lineCount = 0;
        // Greedy wrapping: lineStart begins the line being built and start the next word to try. A
        // word that still fits moves start past it and the loop tries the next; a line ends at a
        // newline, at the end of the text or before the first word that no longer fits, and its
        // end offset is recorded. The loop also stops when the remaining height cannot take
        // another line plus gap.
        while (start < length) {
            if (lineEnd < 0 && (lineEnd = text.indexOf("\n", lineStart)) < 0) {
                lineEnd = length;
            }
            int wordEnd = text.indexOf(" ", start);
            if (wordEnd < 0) {
                wordEnd = length;
            }
            if (wordEnd > lineEnd) {
                wordEnd = lineEnd;
            }
            // The measured text spans every word from lineStart, so the whole line so far is
            // checked, and the -1 lets it overhang maxWidth by one pixel.
            if (textFont.stringWidth(text.substring(lineStart, wordEnd)) - 1 <= maxWidth) {
                if ((start = wordEnd + 1) < length && wordEnd < lineEnd) {
                    continue;
                }
                lineEnd = -1;
            }
            this.wrapOffsets[++this.lineCount] = start;
            lineStart = start;
            if ((remaining -= lineHeight) < lineHeight + gap || start >= length) {
                break;
            }
            remaining -= gap;
        }
        int usedHeight = maxHeight - remaining;
        // Vertical anchors use the height actually consumed; VCENTER with three 12-pixel lines and
        // gap 1 shifts y up by (12 + 1 + 12 + 1 + 12) / 2 = 19.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= usedHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= usedHeight;
        }
        int step = gap + lineHeight;
        int lineAnchor = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP;
        for (int idx = 0; idx < this.lineCount; ++idx) {
            // Each line is drawn without its last character, the space or newline that ended it,
            // using the horizontal part of anchor plus TOP.
            g.drawSubstring(text, this.wrapOffsets[idx], this.wrapOffsets[idx + 1] - this.wrapOffsets[idx] - 1, x, y, lineAnchor);
            y += step;
        }
        // The returned offset is where the next page begins; paintHelp stores it in helpScrollPos.
        return start;
    }

    /**
     * Paints according to screenState; pause, win and lose draw the court first and overlay their
     * own elements, and unlisted states such as 1 draw nothing.
     */
    public final void paintState() {
        switch (this.screenState) {
            case 0: {
                this.paintGame();
                return;
            }
            case 2: {
                this.paintGame();
                this.paintPause();
                return;
            }
            case 3: {
                this.paintMenu();
                return;
            }
            case 5: {
                this.paintHelp();
                return;
            }
            case 6: {
                this.paintGame();
                this.paintWin();
                return;
            }
            case 7: {
                this.paintGame();
                this.paintLoseScreen();
                return;
            }
            case 8: {
                this.paintSplash();
                return;
            }
            case 10: {
                this.paintAbout();
                return;
            }
            case 11: {
                this.paintClose();
                return;
            }
        }
    }

    /**
     * Draws the court back to front: background, flyers, vereb, both heads raised by their jump
     * heights, their ground shadows chosen by jump height, then the ball centred on ballPos. The
     * score bar is drawn only when needsRedraw is set.
     */
    public final void paintGame() {
        if (this.background != null) {
            this.screen.drawImage(this.background, 0, 0, 20);
        }
        for (int idx = 0; idx < 3; ++idx) {
            if (!this.flyers[idx].running) continue;
            this.screen.drawImage(this.flyerImages[idx], this.flyers[idx].x, this.flyers[idx].y, 20);
        }
        if (this.vereb.running) {
            drawClippedFrame(this.screen, this.verebImage, this.vereb.counter, this.verebSize, this.vereb.x, this.vereb.y);
        }
        this.screen.drawImage(this.headLeftImg, 1 + 3 * this.leftSlot, this.baseY - this.leftJumpHeight, 20);
        this.screen.drawImage(this.headRightImg, this.rightBaseX + 5 * this.rightSlot, this.baseY - this.rightJumpHeight, 20);
        switch (this.frameForPower(this.leftJumpHeight)) {
            case 0: {
                // Shadows sit 2 pixels right of the head's left edge and one pixel above the
                // bottom of its resting position.
                drawFrame(this.screen, this.headShadow1, this.headShadowSize, 1 + 3 * this.leftSlot + 2, this.baseY + this.headWidth - 1);
                break;
            }
            case 1: {
                drawFrame(this.screen, this.headShadow2, this.headShadowSize, 1 + 3 * this.leftSlot + 2, this.baseY + this.headWidth - 1);
                break;
            }
            case 2: {
                drawFrame(this.screen, this.headShadow3, this.headShadowSize, 1 + 3 * this.leftSlot + 2, this.baseY + this.headWidth - 1);
                break;
            }
            case 3: {
                drawFrame(this.screen, this.headShadow4, this.headShadowSize, 1 + 3 * this.leftSlot + 2, this.baseY + this.headWidth - 1);
                break;
            }
        }
        switch (this.frameForPower(this.rightJumpHeight)) {
            case 0: {
                drawFrame(this.screen, this.headShadow1, this.headShadowSize, this.rightBaseX + 5 * this.rightSlot + 2, this.baseY + this.headWidth - 1);
                break;
            }
            case 1: {
                drawFrame(this.screen, this.headShadow2, this.headShadowSize, this.rightBaseX + 5 * this.rightSlot + 2, this.baseY + this.headWidth - 1);
                break;
            }
            case 2: {
                drawFrame(this.screen, this.headShadow3, this.headShadowSize, this.rightBaseX + 5 * this.rightSlot + 2, this.baseY + this.headWidth - 1);
                break;
            }
            case 3: {
                drawFrame(this.screen, this.headShadow4, this.headShadowSize, this.rightBaseX + 5 * this.rightSlot + 2, this.baseY + this.headWidth - 1);
                break;
            }
        }
        switch (this.ballFrame) {
            case 0: {
                // ballPos >> 6 is the centre in pixels; subtracting half a width and one more
                // gives the image's top-left corner, matching the -1 in updateAi.
                drawFrame(this.screen, this.ballImg1, this.ballSize, (this.ballPos.x >> 6) - this.ballHalfWidth - 1, (this.ballPos.y >> 6) - this.ballHalfWidth);
                break;
            }
            case 1: {
                drawFrame(this.screen, this.ballImg2, this.ballSize, (this.ballPos.x >> 6) - this.ballHalfWidth - 1, (this.ballPos.y >> 6) - this.ballHalfWidth);
                break;
            }
            case 2: {
                drawFrame(this.screen, this.ballImg3, this.ballSize, (this.ballPos.x >> 6) - this.ballHalfWidth - 1, (this.ballPos.y >> 6) - this.ballHalfWidth);
                break;
            }
            case 3: {
                drawFrame(this.screen, this.ballImg4, this.ballSize, (this.ballPos.x >> 6) - this.ballHalfWidth - 1, (this.ballPos.y >> 6) - this.ballHalfWidth);
                break;
            }
            case 4: {
                drawFrame(this.screen, this.ballImg5, this.ballSize, (this.ballPos.x >> 6) - this.ballHalfWidth - 1, (this.ballPos.y >> 6) - this.ballHalfWidth);
                break;
            }
            case 5: {
                drawFrame(this.screen, this.ballImg6, this.ballSize, (this.ballPos.x >> 6) - this.ballHalfWidth - 1, (this.ballPos.y >> 6) - this.ballHalfWidth);
                break;
            }
        }
        if (this.needsRedraw == 1) {
            this.needsRedraw = 0;
            this.drawHud(0);
        }
    }

    /**
     * Lays out the about screen in bands of (height - 128) / 5 pixels: title at the top, version
     * line one band down, and the two credit images with captions lower, the p2p block moving up
     * when the logo is present.
     */
    public final void paintAbout() {
        this.screen.setColor(0, 0, 0);
        this.screen.fillRect(0, 0, this.width, this.height);
        this.screen.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        this.screen.setColor(93, 255, 146);
        int tileH = (this.height - 128) / 5;
        int labelY = 50 + tileH * 3;
        if (this.logoImage != null) {
            this.screen.drawImage(this.logoImage, this.centerX, 84 + tileH * 3, 17);
            this.screen.drawString("Adaptated by", this.centerX, 72 + tileH * 3 - tileH / 4, 17);
            labelY = 28 + tileH * 2;
        }
        if (this.p2pImage != null) {
            this.screen.drawImage(this.p2pImage, this.centerX, labelY + 11, 17);
            this.screen.drawString("Developed by", this.centerX, labelY - tileH / 4, 17);
        }
        this.screen.drawString("About Solvatec", this.centerX, 1, 17);
        this.screen.setColor(255, 255, 192);
        this.screen.drawString("Version: 1.1.1", this.centerX, 13 + tileH, 17);
        drawLabel(this.screen, "Back #", 0);
    }

    public final void paintClose() {
        drawExitConfirm(this.screen, "Close Solvatec!");
    }

    /**
     * Overlays the pause box in the middle and the two soft-key hints on the court.
     */
    public final void paintPause() {
        drawLabel(this.screen, " PAUSE ", 2);
        drawLabel(this.screen, "#Menu", 0);
        drawLabel(this.screen, "Go *", 1);
    }

    /**
     * Draws the main menu below the title band, the key hints and two spinning balls beside the
     * selected row; menuFrame advances once per paint, the left ball cycling frames forward and
     * the right one backward. Exceptions from the menu drawing are swallowed so the title and
     * hints still appear.
     */
    public final void paintMenu() {
        if (this.menuBusy == 1) {
            return;
        }
        this.menuFrame = ++this.menuFrame % 6;
        this.screen.setColor(0);
        this.screen.fillRect(0, 0, this.width, this.titleHeight);
        try {
            this.menu.paint(this.screen, this.width, this.height - this.titleHeight, this.titleHeight);
        }
        catch (Exception exception) {
        }
        this.screen.drawImage(this.titleImage, this.centerX, 0, 17);
        drawLabel(this.screen, "Select*", 1);
        drawLabel(this.screen, "#Back", 0);
        switch (this.menuFrame) {
            case 0: {
                drawFrame(this.screen, this.ballImg1, this.ballSize, 4, this.menu.selectedY - this.ballHalfWidth);
                drawFrame(this.screen, this.ballImg6, this.ballSize, this.width - 4 - this.ballWidth, this.menu.selectedY - this.ballHalfWidth);
                break;
            }
            case 1: {
                drawFrame(this.screen, this.ballImg2, this.ballSize, 4, this.menu.selectedY - this.ballHalfWidth);
                drawFrame(this.screen, this.ballImg5, this.ballSize, this.width - 4 - this.ballWidth, this.menu.selectedY - this.ballHalfWidth);
                break;
            }
            case 2: {
                drawFrame(this.screen, this.ballImg3, this.ballSize, 4, this.menu.selectedY - this.ballHalfWidth);
                drawFrame(this.screen, this.ballImg4, this.ballSize, this.width - 4 - this.ballWidth, this.menu.selectedY - this.ballHalfWidth);
                break;
            }
            case 3: {
                drawFrame(this.screen, this.ballImg4, this.ballSize, 4, this.menu.selectedY - this.ballHalfWidth);
                drawFrame(this.screen, this.ballImg3, this.ballSize, this.width - 4 - this.ballWidth, this.menu.selectedY - this.ballHalfWidth);
                break;
            }
            case 4: {
                drawFrame(this.screen, this.ballImg5, this.ballSize, 4, this.menu.selectedY - this.ballHalfWidth);
                drawFrame(this.screen, this.ballImg2, this.ballSize, this.width - 4 - this.ballWidth, this.menu.selectedY - this.ballHalfWidth);
                break;
            }
            case 5: {
                drawFrame(this.screen, this.ballImg6, this.ballSize, 4, this.menu.selectedY - this.ballHalfWidth);
                drawFrame(this.screen, this.ballImg1, this.ballSize, this.width - 4 - this.ballWidth, this.menu.selectedY - this.ballHalfWidth);
                break;
            }
        }
    }

    /**
     * While helpTextPos lies inside helpText, draws one page of it from there, vertically centred
     * (anchor 6 is VCENTER | LEFT) with room for the title and labels, and records where the page
     * ended. Past the end it sets the 1000 marker that handleHelpKey checks and shows the controls
     * picture with its captions.
     */
    public final void paintHelp() {
        if (this.helpTextPos < this.helpText.length()) {
            drawCenteredText(this.screen, menuLabels[2]);
            this.helpScrollPos = this.drawWrappedText(this.screen, this.helpText, this.helpTextPos, 1, this.centerY, this.width - 2, this.height - 14 - 12, 1, 6);
        } else {
            this.helpTextPos = 1000;
            if (this.logoImage != null) {
                drawCenteredText(this.screen, "Controls:");
                this.screen.drawImage(this.logoImage, this.centerX, this.centerY, 3);
                this.screen.setColor(57376);
                this.screen.drawString("Move", this.centerX, this.centerY + 18, 17);
                this.screen.setColor(3295998);
                this.screen.drawString("Jump", this.centerX + 10, this.centerY - 18, 36);
            }
        }
        drawLabel(this.screen, "#Back", 0);
        drawLabel(this.screen, "More*", 1);
    }

    /**
     * Animates the win screen on each paint: the banner steps through its four frames during the
     * first 16 paints, introTick / 4 giving 0 to 3, then holds the last; six lufis rise up to the
     * field's lower edge, and the scores are drawn in an oval at y 15. Since run repaints on every
     * idle iteration, these animations advance per repaint rather than per game frame.
     */
    public final void paintWin() {
        if (this.introTick < 16) {
            this.winBanner.counter = this.introTick / 4;
        }
        ++this.introTick;
        for (int idx = 0; idx < 6; ++idx) {
            this.updateLufi(idx);
        }
        for (int idx = 0; idx < 3; ++idx) {
            drawFrameAboveNet(this.screen, this.lufiImage, this.lufis[idx].counter, this.lufiSize, this.lufis[idx].x, this.lufis[idx].y);
        }
        for (int idx = 3; idx < 6; ++idx) {
            drawFrameAboveNet(this.screen, this.lufiImage2, this.lufis[idx].counter, this.lufiSize, this.lufis[idx].x, this.lufis[idx].y);
        }
        drawClippedFrame(this.screen, this.winImage, this.winBanner.counter, this.winSize, this.winBanner.x, this.winBanner.y);
        this.drawHud(15);
        drawLabel(this.screen, "#Menu", 0);
        drawLabel(this.screen, "Restart*", 1);
    }

    /**
     * Draws the lose picture, the scores in the oval at y 15 and the restart and menu hints.
     */
    public final void paintLoseScreen() {
        this.screen.drawImage(this.loseImage, this.loseBanner.x, this.loseBanner.y, 20);
        this.drawHud(15);
        drawLabel(this.screen, "#Menu", 0);
        drawLabel(this.screen, "Restart*", 1);
    }

    /**
     * Shows the logo centred on white for two seconds after startIntro, then, or at once when the
     * logo failed to load, opens the main menu. setColor(-1) keeps only the low 24 bits, which
     * gives white.
     */
    public final void paintSplash() {
        if (System.currentTimeMillis() <= this.introStartTime + 2000L && this.logoImage != null) {
            this.screen.setColor(-1);
            this.screen.fillRect(0, 0, this.width, this.height);
            this.screen.drawImage(this.logoImage, this.centerX, this.centerY, 3);
            return;
        }
        this.showMenu(0);
    }

    /**
     * Enters the win state, restarts the banner animation count, places all six lufis below the
     * field and plays clip 6.
     */
    public final void startWinScreen() {
        this.screenState = 6;
        this.lampSprite.running = true;
        this.introTick = 0;
        for (int idx = 0; idx < 6; ++idx) {
            this.spawnLufi(idx);
        }
        SolvatecCanvas.playTrack(6, true);
    }
}
