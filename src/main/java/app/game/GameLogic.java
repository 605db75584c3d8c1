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

    static short[][] targetScores;
    static byte[] obstacleWidths;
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
    static void refresh() {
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

    static void loadStage(int stageId) {
    }

    static void resetGame() {
    }

    static void startRun() {
    }

    static void jump() {
    }

    static void release() {
    }
}
