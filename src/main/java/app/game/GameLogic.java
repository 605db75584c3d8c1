package app.game;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The run rules, the stage tables, the sounds and the saved record. Like the canvas, it keeps its
 * state in static fields that the canvas reads and writes every frame.
 */
public class GameLogic {
    static SkateCanvas canvas;
    static Sound soundConfirm;
    static Sound soundMove;
    static Sound soundSelect;
    static Sound soundError;
    static Sound soundWin;
    static Sound soundLose;
    static Sound soundCancel;
    static byte loopIndex;

    /**
     * Per level 1 to 6: three contest targets, three sponsor targets, each rising with the stars
     * already earned, and one more for a goal whose three stars are all earned.
     */
    static short[][] targetScores = new short[][]{
            {300, 450, 600, 200, 300, 400, 500},
            {250, 400, 550, 160, 240, 320, 400},
            {300, 450, 600, 140, 280, 400, 500},
            {350, 500, 650, 300, 450, 600, 750},
            {400, 600, 800, 300, 500, 700, 900},
            {450, 650, 850, 400, 600, 800, 1000}
    };
    /**
     * Indexed by obstacle type minus 10, like the canvas's laneHeights.
     */
    static byte[] obstacleWidths = new byte[]{24, 43, 43, 8, 10, 10, 12, 12, 10, 12, 14, 14, 16, 16, 48, 48, 8, 8, 8, 8, 12, 8, 8};
    /**
     * Per stage 1 to 6: progress breakpoints and the lane offset from each one on.
     */
    static short[][][] stageSteps = new short[][][]{
            {{0, 700, 1200, 30000}, {0, 11, 0, 0}},
            {{0, 600, 1000, 30000}, {0, 11, 0, 0}},
            {{0, 1000, 1600, 2200, 2700, 30000}, {0, 11, 0, 11, 0, 0}},
            {{0, 30000}, {0, 0}},
            {{0, 30000}, {0, 0}},
            {{0, 30000}, {0, 0}}
    };
    /**
     * Per stage: rows of x, obstacle type and base height (the lane offset at x). A ramp that ends
     * where a step starts carries the board up onto the step.
     */
    static short[][][] stageObstacles = new short[][][]{
            {{150, 10, 0}, {260, 14, 0}, {420, 25, 0}, {560, 13, 0}, {677, 10, 0}, {820, 20, 11}, {960, 25, 11}, {1100, 15, 11}, {1350, 11, 0}, {1480, 26, 0}, {1600, 22, 0}},
            {{200, 25, 0}, {330, 13, 0}, {450, 25, 0}, {577, 10, 0}, {750, 25, 11}, {880, 16, 11}, {1150, 25, 0}, {1300, 11, 0}, {1450, 21, 0}, {1550, 25, 0}},
            {{300, 14, 0}, {600, 25, 0}, {800, 10, 0}, {977, 10, 0}, {1300, 17, 11}, {1450, 25, 11}, {1800, 27, 0}, {2000, 18, 0}, {2177, 10, 0}, {2400, 25, 11}, {2900, 19, 0}, {3100, 13, 0}},
            {{30, 10, 0}, {150, 25, 0}},
            {{150, 10, 0}, {260, 15, 0}, {380, 25, 0}, {850, 14, 0}, {1000, 11, 0}, {1150, 25, 0}, {1350, 20, 0}, {1550, 30, 0}, {1750, 25, 0}, {1950, 28, 0}, {2150, 10, 0}, {2250, 23, 0}},
            {{120, 10, 0}, {220, 14, 0}, {320, 25, 0}, {700, 16, 0}, {850, 25, 0}, {1000, 11, 0}, {1150, 29, 0}, {1650, 25, 0}, {1800, 19, 0}, {1950, 10, 0}, {2100, 22, 0}, {2250, 25, 0}}
    };
    /**
     * Stages 4 to 6: x of the screen's left edge where each segment starts, and its map (0 the
     * image map, 1 the repeating tile map with auto-run). Stage 4 is tile map throughout.
     */
    static short[][][] stageSegments = new short[][][]{
            {{0}, {1}},
            {{0, 500, 1100}, {0, 1, 0}},
            {{0, 400, 900, 1300, 1800}, {0, 1, 0, 1, 0}}
    };
    /**
     * The air tricks in the order of their keys 2, 1, 3, 7 and 9: flip, grab, ollie 360, varial and
     * 360 flip. Each has its key slot, its trickNames entry, its sprite slot, its length in frames
     * and its points.
     */
    static byte[] trickKeys = new byte[]{0, 4, 6, 8, 10};
    static byte[] trickNameIndex = new byte[]{0, 1, 3, 5, 5};
    static byte[] trickSprites = new byte[]{8, 9, 6, 7, 7};
    static byte[] trickFrames = new byte[]{6, 6, 8, 8, 10};
    static short[] trickPoints = new short[]{100, 80, 150, 120, 200};
    static int progress;
    static int distance;
    static int checkpoint;
    static int lapStart;
    static int speed;
    static int laneOffset;
    static int jumpHeight;
    static int phase;
    static int charIndex;
    static int charFrame;
    static int score;
    static int comboTimer;
    static int bonusTimer;
    static int bonusScore;
    static int flashChar;
    static int flashTarget;
    static int resetIndex;
    static long flashTime;
    static long pauseMark;
    static boolean jumping;
    static boolean paused;
    static boolean finished;
    static int velocity; //vertical speed in px per frame, up is positive
    static int trick; //air trick in progress, -1 none
    static int trickTime; //frames until the trick is done
    static int points; //points of the move in progress
    static int charge; //frames crouched, up to 3
    static int benchEnd; //x where the bench being slid on ends
    static int crashRow; //obstacle row hit last, ignored until passed

    public GameLogic(SkateCanvas canvas) {
        GameLogic.canvas = canvas;
    }

    //read the saved record, if there is one
    void init() {
        try {
            RecordStore store = RecordStore.openRecordStore("skate", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                in.readFully(SkateCanvas.levelProgress);
                for (loopIndex = 0; loopIndex < 6; loopIndex++) {
                    in.readFully(SkateCanvas.starsEarned[loopIndex]);
                    SkateCanvas.bestScores[loopIndex][0] = in.readInt();
                    SkateCanvas.bestScores[loopIndex][1] = in.readInt();
                }
                SkateCanvas.soundOption = in.readByte();
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    //write progress, stars, best scores and the sound setting
    static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(SkateCanvas.levelProgress);
            for (loopIndex = 0; loopIndex < 6; loopIndex++) {
                out.write(SkateCanvas.starsEarned[loopIndex]);
                out.writeInt(SkateCanvas.bestScores[loopIndex][0]);
                out.writeInt(SkateCanvas.bestScores[loopIndex][1]);
            }
            out.writeByte(SkateCanvas.soundOption);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("skate", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    //build the tones once, on the title screen
    static void preload() {
        soundConfirm = new Sound(1760, 80);
        soundMove = new Sound(1319, 40);
        soundSelect = new Sound(2093, 80);
        soundError = new Sound(220, 150);
        soundWin = new Sound(1568, 400);
        soundLose = new Sound(196, 400);
        soundCancel = new Sound(880, 80);
    }

    //sound option 8 is on, 7 off
    static void playSound(Sound sound) {
        if (SkateCanvas.soundOption == 8) {
            sound.play(1);
        }
    }

    //hand the canvas the tables of a stage
    static void loadStage(int stageId) {
        SkateCanvas.stepTable = stageSteps[stageId - 1];
        SkateCanvas.obstacleTable = stageObstacles[stageId - 1];
        if (stageId > 3) {
            SkateCanvas.segmentTable = stageSegments[stageId - 4];
        }
        SkateCanvas.trackLength = SkateCanvas.trackLengths[stageId - 1];
    }

    //put the skater and the track back to the start of a stage
    static void resetGame() {
        progress = 19;
        distance = 19;
        checkpoint = 0;
        lapStart = 0;
        laneOffset = 0;
        jumpHeight = 0;
        velocity = 0;
        speed = 0;
        SkateCanvas.trackOffset = 0;
        SkateCanvas.obstacleIndex = 0;
        SkateCanvas.segmentIndex = 0;
        SkateCanvas.segmentPos = 0;
        SkateCanvas.distanceTravelled = 0;
        SkateCanvas.lastDistance = 0;
        SkateCanvas.autoRun = false;
        SkateCanvas.endingKind = 0;
        SkateCanvas.dropY = 0;
        SkateCanvas.fallSpeed = 0;
    }

    /**
     * With resetIndex 0 this starts a run. Every later call is one frame of live play: keys,
     * movement, obstacles, points and the sprite to draw.
     */
    static void startRun() {
        if (resetIndex == 0) {
            SkateCanvas.gameState = 1;
            SkateCanvas.scoreText = "0";
            score = 0;
            speed = 0;
            phase = -1;
            trick = -1;
            points = 0;
            comboTimer = 0;
            bonusScore = 0;
            bonusTimer = 12;
            flashChar = -1;
            flashTarget = -1;
            crashRow = -1;
            paused = false;
            jumping = false;
            finished = false;
            SkateCanvas.lastActiveTime = System.currentTimeMillis();
            resetIndex++;
            return;
        }
        //after a crash the skater blinks for 1.5 s, then gets up
        if (phase == 5) {
            if (paused && System.currentTimeMillis() - pauseMark < 1500) {
                return;
            }
            paused = false;
            phase = -1;
        }
        jump();
        release();
        if (phase == 1 || phase == 2) {
            jumpHeight += velocity;
            velocity--;
            if (phase == 2 && --trickTime <= 0) {
                phase = 1;
                points += worth(trickNameIndex[trick], trickPoints[trick]);
            }
            if (jumpHeight <= laneOffset) {
                jumpHeight = laneOffset;
                if (phase == 2) {
                    crash();
                } else {
                    phase = -1;
                    points += worth(-1, (progress - lapStart) / 4);
                    bank();
                }
            }
        } else if (phase == 7) {
            points += worth(2, 3 * SkateCanvas.scrollDelta);
            if (progress > benchEnd) {
                phase = 1;
                velocity = 0;
            }
        } else {
            //the board follows the ground; a drop leaves it in the air
            if (jumpHeight > laneOffset) {
                if (phase == 6) {
                    bank();
                }
                phase = 1;
                lapStart = progress;
            } else {
                velocity = laneOffset - jumpHeight;
                jumpHeight = laneOffset;
                if (phase == 3 && charge < 3) {
                    charge++;
                }
                if (phase == 6) {
                    points += worth(4, SkateCanvas.scrollDelta);
                } else if (phase == -1) {
                    //wheeling cut short by the end of the run is lost
                    if (points > 0) {
                        points = 0;
                        comboTimer = 0;
                    }
                    if (SkateCanvas.keyStates[0] >= 1) {
                        phase = 6;
                    } else if (SkateCanvas.keyStates[3] >= 1) {
                        speed = speed < 112 ? speed + 8 : 120;
                    }
                }
                if (SkateCanvas.keyStates[2] >= 1 && (phase == -1 || phase == 6)) {
                    speed = speed > 12 ? speed - 12 : 0;
                }
            }
        }
        collide();
        if (phase == 2 || phase == 6 || phase == 7 || points > 0) {
            comboTimer++;
            SkateCanvas.bonusText = Integer.toString(points);
        }
        finished = phase == -1 || phase == 3 || phase == 6;
        pose();
    }

    //check the obstacles from the canvas's first one on, as it draws them
    static void collide() {
        if (phase == 5 || SkateCanvas.autoRun && SkateCanvas.stageId != 4) {
            return;
        }
        short[][] table = SkateCanvas.obstacleTable;
        for (int row = SkateCanvas.obstacleIndex; row < table.length && table[row][0] <= progress; row++) {
            int type = table[row][1];
            //ramps lift the lane instead; a row hit before counts again once passed
            if (type < 13 || progress > table[row][0] + obstacleWidths[type - 10]) {
                if (crashRow == row) {
                    crashRow = -1;
                }
                continue;
            }
            int top = table[row][2] + 107 - SkateCanvas.laneHeights[type - 10];
            if (type >= 26 && type != 30) {
                top += 6 * (type - 26);
            }
            if (jumpHeight < top && row != crashRow && phase != 7) {
                //coming down onto a bench from above starts a slide
                if (type == 25 && phase == 1 && velocity < 0 && jumpHeight - velocity > top) {
                    phase = 7;
                    jumpHeight = top;
                    benchEnd = table[row][0] + obstacleWidths[type - 10];
                } else {
                    crashRow = row;
                    crash();
                }
                return;
            }
        }
    }

    //in a sponsor run only the sponsor's trick scores
    static int worth(int trickName, int value) {
        if (SkateCanvas.selection[3] == 1 && trickName != SkateCanvas.selection[2]) {
            return 0;
        }
        return value;
    }

    //a clean finish: the canvas shows the points, then adds them to the score
    static void bank() {
        if (points > 0) {
            jumping = true;
            bonusScore += points;
            SkateCanvas.messageText = Integer.toString(bonusScore);
            SkateCanvas.labelRowY = 11;
        }
        points = 0;
        comboTimer = 0;
    }

    //a fall: the move's points are lost, a penalty is banked and a hint shown
    static void crash() {
        phase = 5;
        trick = -1;
        speed = 0;
        velocity = 0;
        jumpHeight = laneOffset;
        points = 0;
        comboTimer = -1;
        jumping = true;
        bonusScore -= 50;
        SkateCanvas.messageText = Integer.toString(bonusScore);
        paused = true;
        pauseMark = System.currentTimeMillis();
        flashChar = SkateCanvas.randomRange(0, 10);
        flashTime = pauseMark;
    }

    //pick the sprite slot and frame for the phase
    static void pose() {
        if (phase == 5) {
            charIndex = 3;
            charFrame = 0;
        } else if (phase == 3) {
            charIndex = 0;
            charFrame = charge < 3 ? 2 : 3;
        } else if (phase == 2) {
            charIndex = trickSprites[trick];
            charFrame = (trickFrames[trick] - trickTime) * 5 / trickFrames[trick];
        } else if (phase == 1) {
            charIndex = 2;
            charFrame = velocity > 3 ? 0 : velocity > 0 ? 1 : velocity == 0 ? 2 : velocity > -4 ? 3 : 4;
        } else if (phase == 6 || phase == 7) {
            charIndex = phase == 6 ? 4 : 5;
            charFrame = progress / 4 % 5;
        } else if (SkateCanvas.keyStates[3] >= 1) {
            charIndex = 1;
            charFrame = progress / 4 % 4;
        } else {
            charIndex = 0;
            charFrame = progress / 8 % 2;
        }
    }

    /**
     * Called on a key press in live play: 5 or 8 on the ground crouches; in the air 2, 1, 3, 7 and
     * 9 start their tricks. A trick key used up, or one that does nothing, is marked -1; 2 on the
     * ground is kept, since held it wheels.
     */
    static void jump() {
        if (phase == -1 && SkateCanvas.keyStates[1] >= 1) {
            phase = 3;
            charge = 0;
        }
        for (int key = 0; key < 5; key++) {
            if (SkateCanvas.keyStates[trickKeys[key]] >= 1 && (phase == 1 || phase == 2 || key > 0)) {
                SkateCanvas.keyStates[trickKeys[key]] = -1;
                if (phase == 1) {
                    phase = 2;
                    trick = key;
                    trickTime = trickFrames[key];
                }
            }
        }
    }

    /**
     * Called on a key release in live play: letting go of 5 or 8 pops the ollie, higher the longer
     * it was held, and letting go of 2 ends the wheeling and banks its points.
     */
    static void release() {
        if (phase == 3 && SkateCanvas.keyStates[1] < 1) {
            phase = 1;
            velocity = 6 + charge;
            lapStart = progress;
        }
        if (phase == 6 && SkateCanvas.keyStates[0] < 1) {
            phase = -1;
            bank();
        }
    }
}
