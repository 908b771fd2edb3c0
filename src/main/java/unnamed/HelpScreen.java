/*
 * Shows scrollable help or about text with an icon in the lower right corner. onEnter pauses the
 * canvas, loads the icon and both texts, and calls layoutText. layoutText uses wrapLines to split
 * the text into line offsets in lineBounds, and wraps again narrower when a scrollbar is needed.
 * paint draws the panel, the lines from firstVisibleLine on, the scrollbar and the icon. onKey
 * moves firstVisibleLine through scrollBy or switches back to canvas.scene, and release frees the
 * loaded resources and unpauses.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HelpScreen extends Screen{
    private Image icon;
    private int textColor, textAlign;
    private int viewX, viewWidth;
    public int viewY, viewHeight;
    private String currentText;
    /**
     * Two entries per line: line k spans currentText from lineBounds[2k] up to, but not including,
     * lineBounds[2k+1].
     */
    private int[] lineBounds;
    private int lineCount;
    /**
     * scrollBy keeps this between 0 and lineCount minus visibleLines.
     */
    private int firstVisibleLine;
    public int visibleLines;
    private int lineGap;
    public int scrollbarWidth=8;
    private int scrollbarHeight;
    public int scrollbarInset=7;
    /**
     * Field initialisers run in declaration order, so this reads scrollbarInset as 7 and gives 5;
     * arrowWidth likewise comes out as 6.
     */
    private int arrowHeight=scrollbarInset-2;
    private boolean showScrollbar;
    private int arrowWidth=scrollbarWidth-2;
    private int textTopOffset=0;
    private int maxLineWidth;
    public String helpText, aboutText;
    /**
     * Must be set before onEnter, which uses it to choose the text to lay out.
     */
    public boolean showHelp;
    
    
    
    public HelpScreen(){
        showScrollbar = false;
        currentText = null;
        visibleLines = 0;
        lineBounds = null;
    }

    /**
     * help.bin holds two UTF strings, help then about; showHelp picks the help text. The text
     * height leaves room for the icon at the bottom.
     */
    public final void onEnter(){
        canvas.setPaused(true);
        try{
            icon = Image.createImage("/c.png");
        } catch(Exception e){
            System.out.println("err:"+e);
        }
        try{
            InputStream stream = getClass().getResourceAsStream("/help.bin");
            DataInputStream in = new DataInputStream(stream);
            helpText = in.readUTF();
            aboutText = in.readUTF();
            in.close();
        } catch (Exception e){
            System.out.println("help:" + e);
        }

        // With align 6 the value-1 bit is clear, so lines are left aligned, and the value-2 bit is
        // set, so a short text is centred vertically.
        if(showHelp)
            layoutText(helpText, 0, 2, 239, 315-icon.getHeight(), 1, 0xffffff, 6, true);
        else
            layoutText(aboutText, 0, 2, 239, 315-icon.getHeight(), 1, 0xffffff, 6, true);
    }
    
    /**
     * paint draws the icon, so onEnter must run again before the screen is painted after this.
     */
    public final void release(){
        icon = null;
        helpText = null;
        aboutText = null;
        canvas.setPaused(false);
    }

    private void drawBackground(Graphics g){
        g.setClip(0, 0, 240, 320);
        g.setColor(0x00a0a0ff);
        g.fillRoundRect(0,0,239,  319, 5, 5);
        g.setColor(0x00ffffff);
        g.drawRoundRect(0,0,239,  319, 5, 5);
        drawLines(g);
    }
    
    /**
     * height is the track height in pixels; thumbPos and thumbSize are percentages of the text
     * for the thumb's position and size.
     */
    private void drawScrollbar(Graphics g, int x, int y, int height, int thumbPos, int thumbSize){
        // x arrives as the bar's right edge, so the bar fills the scrollbarWidth pixels to its
        // left.
        x-=scrollbarWidth;
        scrollbarHeight = height;
        g.setClip(0, 0, 240, 320);
        int oldColor = g.getColor();
        int topx=x;
        int topy=y;
		
        g.setColor(Util.getBlue(Util.barColor), Util.getGreen(Util.barColor), Util.getRed(Util.barColor));
        g.fillRect(x, y, scrollbarWidth, height);
        g.setColor(Util.getBlue(Util.arrowColor), Util.getGreen(Util.arrowColor), Util.getRed(Util.arrowColor));

        int x2 = x+(scrollbarWidth/2);
        Util.drawTriangle(g, x2, y+2, arrowWidth, arrowHeight, 1);
        Util.drawTriangle(g, x2, y+height-2, arrowWidth, arrowHeight, 2);

        drawProgress(g, topx, topy, thumbPos, thumbSize);

        g.setColor(Util.getBlue(Util.barColor), Util.getGreen(Util.barColor), Util.getRed(Util.barColor));
        g.drawRect(x, y, scrollbarWidth, height);
        int edgex = x;
        // These two lines separate the arrow areas, scrollbarInset pixels deep at each end, from
        // the track.
        g.drawLine(edgex, topy + scrollbarInset + 1, edgex + scrollbarWidth, topy + scrollbarInset + 1);
        edgex = x;
        g.drawLine(edgex, (y + scrollbarHeight) - scrollbarInset - 1, edgex + scrollbarWidth, 
                                   (y + scrollbarHeight) - scrollbarInset - 1);

        g.setColor(oldColor);
    }

    private void drawLines(Graphics g){
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        g.setFont(GameCanvas.FONT);
        g.setColor(textColor);
        int y = viewY + textTopOffset;
        int x = 5;
        // The value-1 align bit centres a block maxLineWidth wide in the view, and each line is
        // then centred inside that block; otherwise lines start at x 5.
        if((textAlign & 1) != 0)
            x = viewX + (viewWidth - maxLineWidth) / 2;
        for(int line = firstVisibleLine; line < firstVisibleLine + visibleLines && line < lineCount; line++){
            String s = currentText.substring(lineBounds[line * 2], lineBounds[line * 2 + 1]);
            int stringWidth = GameCanvas.FONT.stringWidth(s);
            g.drawString(s, x + ((textAlign & 1) != 0 ? (maxLineWidth - stringWidth) / 2 : 0), y, Graphics.TOP | Graphics.LEFT);
            y += 18 + lineGap;
        }
        // Example: with 40 lines, 14 visible and firstVisibleLine 10, the position is 10*100/40+1
        // = 26 and the size is 14*100/40 = 35 percent.
        if(showScrollbar && lineCount > 0)
            drawScrollbar(g, viewX + viewWidth + scrollbarWidth - 1, viewY, viewHeight,
                    firstVisibleLine * 100 / lineCount + 1, visibleLines * 100 / lineCount);
    }

    /**
     * Maps the percentages onto the track between the two arrow areas, track pixels long. The thumb
     * sits at least 1 pixel in, is 2 pixels high when its size rounds to 0, and never exceeds track.
     */
    private void drawProgress(Graphics g, int x, int y, int thumbPos, int thumbSize){
        int oldColor = g.getColor();
        // With viewHeight 275 and inset 7 the track is 261 pixels, so position 26 puts the thumb
        // 67 pixels below the top arrow area and size 35 makes it 91 pixels high.
        int track = scrollbarHeight - scrollbarInset * 2;
        int thumbY = y + scrollbarInset + Math.max(1, (thumbPos * track) / 100);
        int thumbHeight;
        if((thumbHeight = (thumbSize * track) / 100) == 0)
            thumbHeight = 2;
        else
        if(thumbHeight > track)
            thumbHeight = track;
        g.setColor(Util.getBlue(Util.thumbColor), Util.getGreen(Util.thumbColor), Util.getRed(Util.thumbColor));
        g.fillRect(x + 1, thumbY, scrollbarWidth - 1, thumbHeight);
        g.setColor(oldColor);
    }
    
    public final void onKey(int key){
        // UP and DOWN scroll one line, and action -7 hands the canvas back to canvas.scene.
        int action = mapKey(key);
        if(action == Canvas.UP)
            scrollBy(true);
        else if(action == Canvas.DOWN)
            scrollBy(false);
        else if(action == -7){
            canvas.switchTo(canvas.scene);
        }
    }

    public final void paint(Graphics g){
        drawBackground(g);
        g.setClip(0, 0, 240, 320);
        // The icon's right edge sits 1 pixel in from the screen edge and its bottom is on the
        // screen bottom.
        g.drawImage(icon, 240-icon.getWidth()-1, 320-icon.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Moves one line at a time; at either end nothing changes, so the view never runs past the
     * last page.
     */
    private void scrollBy(boolean up){
        if(up){
            if(firstVisibleLine > 0)
                firstVisibleLine--;
        } else{
            if(firstVisibleLine + visibleLines < lineCount)
                firstVisibleLine++;
        }
    }
    
    private void layoutText(String text, int x, int y, int width, int height, int lineGap, int color, int align, boolean scroll){
        showScrollbar = false;
        wrapLines(text, x, y, width, height, lineGap, color, align);
        
        // The first pass measures at full width, and only if lines overflow does the second pass
        // rewrap scrollbarWidth pixels narrower so the bar does not cover text; that pass can add
        // lines.
        if(scroll){
            if(visibleLines < lineCount){
                showScrollbar = true;
                wrapLines(text, x, y, width-scrollbarWidth, height, lineGap, color, align);
            }
        }
    }
    
    private void wrapLines(String text, int x, int y, int width, int height, int lineGap, int color, int align){
        currentText = text;
        textColor = color;
        viewX = x;
        viewY = y;
        viewWidth = width;
        maxLineWidth = 0;
        viewHeight = height;
        textAlign = align;
        lineCount = 0;
        firstVisibleLine = 0;
        this.lineGap = lineGap;
        // Each line is 18 pixels plus lineGap, so a height of 275 with lineGap 1 fits 275/19 = 14
        // lines.
        visibleLines = height / (18 + lineGap);

        // The line count is unknown until the scan ends, so offsets go to a byte stream as ints
        // and are read back into an array of exact size.
        ByteArrayOutputStream boasLineBreaks = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(boasLineBreaks);
        int currentX = 0;
        int startIndex = 0;

        try{
            for(int textIndex = 0; textIndex < text.length();){
                char ch = text.charAt(textIndex);
                int chWidth = GameCanvas.FONT.charWidth(ch);
                // A '\r' or '\n' ends the line at its own index, so the break character is never
                // drawn.
                boolean isEndOfLine = (text.charAt(textIndex) == '\n' || text.charAt(textIndex) == '\r');
                currentX += chWidth;
                if(currentX > viewWidth || isEndOfLine){
                    dos.writeInt(startIndex);
                    if(isEndOfLine){
                        dos.writeInt(textIndex);
                        if((textIndex + 1) < text.length()){
                            char ch1 = text.charAt(textIndex + 1);
                            // A "\r\n" or "\n\r" pair counts as one break, while "\n\n" gives an
                            // empty line; in "a\r\nb" the first line is [0,1) and the next starts
                            // at 3.
                            if(ch != ch1 && (ch1 == '\r' || ch1 == '\n'))
                                textIndex++;
                        }
                        textIndex++;
                    } else{
                        // The rejected character's width is taken back before maxLineWidth is
                        // updated, and scanning resumes at the index just written as the line's
                        // end.
                        currentX -= chWidth;
                        textIndex--;
                        dos.writeInt(textIndex);
                    }
                    if(currentX > maxLineWidth)
                        maxLineWidth = currentX;
                    currentX = 0;
                    startIndex = textIndex;
                } else{
                    textIndex++;
                }
            }

            // Text after the last break is still emitted as a final line ending at text.length().
            if(currentX > 0){
                dos.writeInt(startIndex);
                dos.writeInt(text.length());
            }
        } catch(Exception e){}
        
        byte[] buf = boasLineBreaks.toByteArray();
        lineBounds = new int[buf.length / 4];
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
        
        try{
            for(int i = 0; i < buf.length / 4; i++)
                lineBounds[i] = dis.readInt();

            lineCount = lineBounds.length / 2;
        } catch(Exception e){ 
            lineBounds = null;
        }
        
        int visible = visibleLines;
        if((align&2) != 0 && visible > lineCount)
            visible = lineCount;
        
        // With height 275, lineGap 1 and 5 lines under the value-2 align bit, the offset is (275 -
        // 95 + 1) / 2 = 90.
        textTopOffset = (height - (visible * (18 + lineGap)) + lineGap) / 2;
        
        // A width of zero, as for empty text, or one wider than the view falls back to the view
        // width for centring.
        if(maxLineWidth == 0 || maxLineWidth > viewWidth)
            maxLineWidth = viewWidth;
    }
}
