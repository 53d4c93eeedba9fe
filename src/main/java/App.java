/*
 * Runs the MIDlet lifecycle. The first startApp shows a splash canvas, whose thread later calls
 * initialize and launchGame; every later startApp resumes the game directly. startGame builds the
 * image cache, game screen and canvas only while GameCanvas.instance is null, then starts the
 * canvas thread. pauseApp marks the canvas hidden and inactive before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class App extends MIDlet {
    public static long protection = 5498699738305874252L;
    public static int startCount = 0;

    protected void startApp() {
        // startCount is static and reaches 1 after the splash starts, so a resume after pause goes
        // straight to startGame.
        if (startCount == 0) {
            new SplashCanvas(this).startThread();
            startCount++;
        } else {
            startGame();
        }
    }

    protected void pauseApp() {
        GameCanvas.hidden = true;
        GameCanvas.setActive(false);
        notifyPaused();
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.instance.reset();
    }

    public void registerInstance() {
        GameState.app = this;
    }

    public void startGame() {
        if (GameCanvas.instance == null) {
            ImageCache.initCache();
            new GameScreen();
            Display.getDisplay(this).setCurrent(new GameCanvas());
            GameCanvas.setActive(true);
            new Thread(GameCanvas.instance).start();
        } else {
            GameCanvas.setActive(true);
        }
    }

    public void initialize() {
        registerInstance();
    }

    public void launchGame() {
        startGame();
    }
}
