/*
 * A splash screen that draws an image and, under it, the MIDlet-Vendor property. It switches to
 * the given displayable when a key is pressed or, once startTimer has been called, after four
 * seconds.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas
{
    private final MobChessMIDlet midlet;
    private final Displayable nextDisplayable;
    private Image splashImage;
    /**
     * startTimer replaces this timer, and dismiss cancels whichever one is current.
     */
    Timer timer = new Timer();

    public SplashCanvas(MobChessMIDlet midlet, Displayable nextDisplayable)
    {

        this.midlet = midlet;
        this.nextDisplayable = nextDisplayable;
        try
        {
            splashImage = Image.createImage("/icons/splash.png");
        }
        catch (IOException e)
        {
            splashImage = null;
        }

    }

    void startTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        TimerTask task = new TimerTask()
        {
            public void run()
            {
                if (timer != null) {
                    dismiss();
                }
            }
        };
        // The task runs on the timer's own thread after 4000 ms, so dismiss can come from there as
        // well as from keyPressed.
        timer.schedule(task, 4000);
    }

    final void dismiss()
    {
        timer.cancel();
        midlet.showDisplayable(nextDisplayable);
    }

    public void paint(Graphics g)
    {
        int ih = splashImage.getHeight();
        int w = getWidth();
        int h = getHeight();

        int align = Graphics.HCENTER | Graphics.TOP;
        int gap = 4;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);

        //calc font height + gap if enough vertical space
        int topY = h - ih;
        if (h >= ih + gap + font.getHeight()) {
            topY -= gap + font.getHeight();
        }
        topY = topY / 2;
         
         g.drawImage(splashImage, w/2, topY, align);
        topY += ih + gap;
        // The vendor line is drawn only when a full font height fits below the image.
        if (h >= topY + font.getHeight()) {
            g.setFont(font);
            g.setColor(0);
            g.drawString(midlet.getAppProperty("MIDlet-Vendor"), w/2, topY, align);
        }
    }

    protected void keyPressed(int keyCode)
    {
        dismiss();
    }

}
