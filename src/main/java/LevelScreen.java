/*
 * Runs one race on the canvas's tick, key and paint calls. Key presses only set held flags and a
 * pending key, which the next tick() reads once. That key goes to the in-race menu when it is
 * open, and a soft key opens the menu. Otherwise the tick counts down three seconds, then moves
 * the car in speed, across the road and along the track's segments. Checkpoints switch
 * GameMidlet's extra-time notice, the race is won after lapCount laps and lost once timeLeft()
 * reaches zero, and both finish() and the menu's Quit pass the outcome to midlet.endLevel().
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A race: countdown, laps against the time left, checkpoints that give extra time, impacts off the
 * road, the in-race menu, and the end that hands the outcome to GameMidlet.endLevel().
 */
public class LevelScreen implements Screen
{
    /** Exit codes for endLevel(); 0 is a quit. */
    public static final int EXIT_WON  = 1;
    public static final int EXIT_LOST = 2;

    // States; exitState is FINISHED once the race has ended.
    private static final int COUNTDOWN = 1;
    private static final int RACING    = 2;
    private static final int FINISHED  = 3;

    // Car, in FixedMath: metres, metres a second, and road widths (the road is -1.0 to 1.0).
    private static final int MAX_SPEED = FixedMath.fromInt(60);
    /**
     * Rates per second: tick() scales each by the fixed-point delta, so 20.0 over a 0.05 s tick
     * (delta 205) adds multiply(81920, 205) = 4100, about 1.0 m/s.
     */
    private static final int ACCELERATION = FixedMath.fromInt(20);
    private static final int BRAKING = FixedMath.fromInt(40);
    private static final int DRAG = FixedMath.fromInt(5);
    private static final int STEERING = FixedMath.ONE * 3 / 2;

    /** How long the extra-time notice shows, in ms. */
    private static final int NOTICE_TIME = 1500;

    private GameMidlet midlet;
    private GameCanvas canvas;
    private M3G3DManager renderer;

    /**
     * One triple per segment as in GameData's table (length, curve, checkpoint flag), read as
     * track[segment * 3 + n].
     */
    private int[] track;
    private int level;
    private int difficulty;
    private int lapCount;
    private int parTime;
    private int reward;
    private boolean cleared;

    /**
     * It is 0 until show() sets COUNTDOWN; tick() moves the car in any state other than COUNTDOWN.
     */
    public int exitState;
    public boolean menuOpen;
    private int menuSelected;

    /**
     * Seconds of countdown left, in FixedMath.
     */
    private int countdown;
    private int lap;
    private int segment;
    /**
     * Metres into the current segment, in FixedMath; what is left over after passing a segment
     * carries into the next.
     */
    private int distance;
    /**
     * Sideways place on the road in FixedMath; beyond -1.0 or 1.0 counts as an impact.
     */
    private int lateral;
    private int speed;
    private int elapsedMs;
    private int noticeMs;

    private int score;
    private int stars;
    private int coins;

    // Keys: held ones, and a press kept for the next tick.
    private boolean accelerating;
    private boolean braking;
    private boolean steeringLeft;
    private boolean steeringRight;
    /**
     * Last key pressed since the previous tick, 0 for none; a second press before the tick
     * replaces the first.
     */
    private int pendingKey;

    public LevelScreen(GameMidlet midlet, GameCanvas canvas, M3G3DManager renderer, int[] trackData,
            int levelIndex, int difficulty, int lapCount, int parTime, int reward, boolean cupLocked,
            boolean cleared, boolean isBonus)
    {
        this.midlet     = midlet;
        this.canvas     = canvas;
        this.renderer   = renderer;
        this.track      = trackData;
        this.level      = levelIndex;
        this.difficulty = difficulty;
        this.lapCount   = lapCount;
        this.parTime    = parTime;
        this.reward     = reward;
        this.cleared    = cleared;
    }

    public void show()
    {
        exitState = COUNTDOWN;
        countdown = FixedMath.fromInt(3);
        // Lap starts at 1, so the HUD shows 1/lapCount during the first lap.
        lap       = 1;
        midlet.playSound(2);
    }

    public int getScore()
    {
        return score;
    }

    public int getStars()
    {
        return stars;
    }

    public int getCoins()
    {
        return coins;
    }

    /** Time left in ms: par time plus the extra time won. */
    private int timeLeft()
    {
        // With par 40000 and no extra time, 15000 ms into the race leaves 25000 ms.
        return parTime + midlet.gameData.extraTime - elapsedMs;
    }

    // -----------------------------------------------------------------
    // In-race menu
    // -----------------------------------------------------------------

    public void openMenu()
    {
        menuOpen     = true;
        menuSelected = 0;
        midlet.setPauseMenuShown(true);
    }

    public void closeMenu()
    {
        menuOpen = false;
        midlet.setPauseMenuShown(false);
        midlet.setSettingsShown(false);
    }

    private String[] menuLines()
    {
        if (midlet.settingsShown)
        {
            return OptionsScreen.settingLines(midlet, null);
        }
        return new String[] { TextResources.getString(TextResources.KEY_CONTINUE),
                TextResources.getString(TextResources.KEY_SETTINGS),
                TextResources.getString(TextResources.KEY_QUIT) };
    }

    private void tickMenu(int key)
    {
        int count = menuLines().length;
        if (key == Canvas.UP || key == Canvas.DOWN)
        {
            menuSelected = GameCanvas.moveSelection(menuSelected, key, count);
            return;
        }
        boolean back = (key == GameCanvas.SOFT_RIGHT);
        if (!back && !GameCanvas.isSelect(key))
        {
            return;
        }
        if (midlet.settingsShown)
        {
            if (back || menuSelected == count - 1)
            {
                midlet.setPauseMenuShown(true);
                menuSelected = 1;
            }
            else
            {
                OptionsScreen.toggleSetting(midlet, menuSelected);
            }
        }
        else if (back || menuSelected == 0)
        {
            closeMenu();
        }
        else if (menuSelected == 1)
        {
            midlet.setSettingsShown(true);
            menuSelected = 0;
        }
        else
        {
            // Quit: exit code 0 and a score of 0, whatever the race state.
            midlet.gameRunning = false;
            midlet.endLevel(level, 0, 0, cleared);
        }
    }

    // -----------------------------------------------------------------
    // Keys and tick
    // -----------------------------------------------------------------

    public void keyPressed(int key)
    {
        setHeld(key, true);
        pendingKey = key;
    }

    public void keyReleased(int key)
    {
        setHeld(key, false);
    }

    private void setHeld(int key, boolean held)
    {
        switch (key)
        {
            case Canvas.UP:    accelerating  = held; break;
            case Canvas.DOWN:  braking       = held; break;
            case Canvas.LEFT:  steeringLeft  = held; break;
            case Canvas.RIGHT: steeringRight = held; break;
        }
    }

    public void tick(int delta)
    {
        // The key is taken and cleared first, so each press is handled by one tick even when the
        // menu branch returns early.
        int key = pendingKey;
        pendingKey = 0;
        if (menuOpen)
        {
            tickMenu(key);
            return;
        }
        // A soft key opens the menu even during the countdown, and that tick moves nothing.
        if (key == GameCanvas.SOFT_LEFT || key == GameCanvas.SOFT_RIGHT)
        {
            openMenu();
            return;
        }

        if (exitState == COUNTDOWN)
        {
            // The countdown runs on the raw fixed-point delta: with 0.05 s ticks (205) it takes 60
            // ticks to pass 3.0 (12288).
            countdown -= delta;
            if (countdown <= 0)
            {
                exitState = RACING;
                midlet.gameRunning = true;
                midlet.playSound(1);
            }
            return;
        }

        // Fixed-point seconds to whole ms: delta 205 gives multiply(205, 4096000) = 205000, and
        // toInt gives 50.
        int deltaMs = FixedMath.toInt(FixedMath.multiply(delta, FixedMath.fromInt(1000)));
        elapsedMs += deltaMs;

        // Speed.
        if (accelerating)
        {
            speed += FixedMath.multiply(ACCELERATION, delta);
        }
        // Drag applies every tick; braking replaces it with the stronger rate instead of adding.
        // The clamp then keeps speed from 0 to 60.0 m/s.
        speed -= FixedMath.multiply(braking ? BRAKING : DRAG, delta);
        speed = Math.max(0, Math.min(MAX_SPEED, speed));

        // The curve pushes the car outwards, the more so at speed and on harder races; steering
        // pulls it back.
        int curve = track[segment * 3 + 1];
        // Curve 2 at 60.0 m/s gives 2 * 245760 / 240 = 2048, times 2 at difficulty 0 is 1.0 a
        // second outwards, and at difficulty 2 is 2.0, more than steering's 1.5.
        lateral += FixedMath.multiply(curve * speed / 240 * (2 + difficulty), delta);
        if (steeringLeft)
        {
            lateral -= FixedMath.multiply(STEERING, delta);
        }
        if (steeringRight)
        {
            lateral += FixedMath.multiply(STEERING, delta);
        }
        if (lateral > FixedMath.ONE || lateral < -FixedMath.ONE)
        {
            // Impact: off the road, the car slows down and is set back on it.
            midlet.playSound(8);
            midlet.playSound(-1);
            // Halving speed and recentring the car mean the next tick starts on the road.
            speed  /= 2;
            lateral = 0;
        }

        // Along the lap: segments, checkpoints and laps.
        distance += FixedMath.multiply(speed, delta);
        // A loop, so a fast tick can pass more than one segment.
        while (distance >= FixedMath.fromInt(track[segment * 3]))
        {
            distance -= FixedMath.fromInt(track[segment * 3]);
            // The checkpoint flag is read before segment++ because it belongs to the segment just
            // completed.
            if (track[segment * 3 + 2] == 1)
            {
                midlet.setExtraTime(true);
                noticeMs = NOTICE_TIME;
            }
            segment++;
            // After the last triple the lap wraps to segment 0; with lapCount 2, completing the
            // second lap makes lap 3 and wins.
            if (segment * 3 == track.length)
            {
                segment = 0;
                lap++;
                if (lap > lapCount)
                {
                    finish(EXIT_WON);
                    // Returning here keeps the time check below from also ending the race as lost.
                    return;
                }
            }
        }

        if (noticeMs > 0)
        {
            noticeMs -= deltaMs;
            if (noticeMs <= 0)
            {
                midlet.setExtraTime(false);
            }
        }

        // Checked after the lap, so finishing and running out of time on the same tick counts as a
        // win.
        if (timeLeft() <= 0)
        {
            finish(EXIT_LOST);
        }
    }

    /** Ends the race: the result comes from the reward, the time left and the par time. */
    private void finish(int exitCode)
    {
        midlet.gameRunning = false;
        exitState = FINISHED;
        if (exitCode == EXIT_WON)
        {
            // With reward 100, par 40000 and 12000 ms left: score 100 + 120 = 220; 48000 >= 40000
            // adds a star but 24000 < 40000 does not, so 2 stars, and coins are 10 * 2 = 20.
            int left = timeLeft();
            score = reward + left / 100;
            stars = 1 + ((left * 4 >= parTime) ? 1 : 0) + ((left * 2 >= parTime) ? 1 : 0);
            coins = reward / 10 * stars;
        }
        // The score reaches endLevel only when the midlet has a lobby configuration, else 0 is
        // sent.
        midlet.endLevel(level, exitCode, midlet.hasLobbyConfig() ? score : 0, cleared);
    }

    // -----------------------------------------------------------------
    // Drawing
    // -----------------------------------------------------------------

    public void paint(Graphics g)
    {
        int width  = canvas.screenWidth;
        int height = canvas.screenHeight;
        // The 3D layer goes first; road, car, HUD and menu are drawn over it.
        renderer.render(g);

        // Road, shifted by the curve, and the car on it.
        g.setColor(0x606060);
        // The road is half the screen wide and shifts width/16 per curve step: curve -2 on a
        // 240-pixel screen moves it 30 pixels left.
        g.fillRect(width / 4 + track[segment * 3 + 1] * width / 16, height / 2, width / 2, height / 2);
        g.setColor(0xE00000);
        // Lateral ±1.0 maps to ±width/4, the road's edges when the curve is 0; the -8 centres the
        // 16-pixel car.
        g.fillRect(width / 2 + FixedMath.toInt(lateral * (width / 4)) - 8, height - 30, 16, 20);

        // HUD: lap of laps, time left, speed.
        int time = Math.max(0, timeLeft());
        // Lap is capped at lapCount; time shows seconds and tenths (12345 ms as 12.3); speed turns
        // m/s into km/h (60 as 216); the last line shows the notice, else the countdown's whole
        // seconds plus one (2.5 as 3).
        String[] hud = {
                TextResources.getString(TextResources.KEY_LAP) + " " + Math.min(lap, lapCount) + "/" + lapCount,
                TextResources.getString(TextResources.KEY_TIME) + " " + (time / 1000) + "." + (time % 1000 / 100),
                FixedMath.toInt(speed) * 36 / 10 + " " + TextResources.getString(TextResources.KEY_SPEED),
                midlet.extraTimeActive ? TextResources.getString(TextResources.KEY_EXTRA_TIME)
                        : (exitState == COUNTDOWN) ? String.valueOf(FixedMath.toInt(countdown) + 1) : "" };
        g.setColor(0xFFFFFF);
        int lineHeight = g.getFont().getHeight();
        for (int i = 0; i < hud.length; i++)
        {
            g.drawString(hud[i], 2, 2 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }

        if (menuOpen)
        {
            // The menu covers the whole race view.
            g.setColor(0x000000);
            g.fillRect(0, 0, width, height);
            canvas.drawList(g, null, menuLines(), menuSelected);
        }
    }

    public void dispose()
    {
        midlet.gameRunning = false;
    }
}
