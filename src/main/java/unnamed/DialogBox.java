/*
 * Shows a typed-out message box with an optional speaker label, portrait, inline escape codes and
 * a row of choices separated by '|'. show lays the box out and adds it to the scene's blockers and
 * openOverlays counters. draw runs each frame: it renders the revealed text and reveals one more
 * character. update auto-closes centred boxes after a delay, and for other boxes handles key
 * paging and choice movement. On dismissal it writes the choice back and releases the counters,
 * after which isFinished reports true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DialogBox {
    public ScriptScene scene;

    private String text;

    private String options;

    private String speaker;

    private int portraitId = -1; // 0 draws the say_head portrait

    public int boxX;

    public int boxY;

    /**
     * Lines per page before typing pauses; show sets 3 for a framed bottom box or 14 when
     * borderless.
     */
    private byte maxLines;

    private byte lineCount = 1;

    private int boxWidth;

    private int boxHeight;

    /**
     * Count of text characters drawn so far; an escape pair counts as two.
     */
    private int visibleChars;

    private int timer;

    /**
     * Index where the current page starts; characters before it are skipped, though their colour
     * codes still apply.
     */
    private int revealFrom;

    private int closeDelay;

    private int selected;

    private int optionCount;

    private int tick;

    /**
     * Set by show for two-line centred text: positive is the narrower second line's width,
     * negative is minus the first line's width.
     */
    private int indent = 0;

    private SpriteSheet cursor;

    public boolean borderless;
    
    /**
     * When set, show and update leave the blockers counter alone and adjust only openOverlays.
     */
    public boolean queued;
    
    private boolean active;

    private boolean typing;
    
    private boolean centered;

    private boolean framed;

    public DialogBox(ScriptScene scene) {
        this.scene = scene;
        this.borderless = false;
        this.queued = false;
        this.maxLines = 3;
        this.closeDelay = Util.dialogDelay;
    }

    public final boolean isFinished() {
        if (!this.active)
            return true;
        return false;
    }

    public final void draw(Graphics g) {
        if (!this.active)
            return;

        g.setClip(0, 0, 240, 320);

        if (this.framed && !borderless)
            Util.drawPanel(g, boxX, boxY, boxWidth, boxHeight, Util.panelColors);
                
        g.setColor(Util.colorTitle);

        int textY;
        int textX;
        
        int linesDrawn = 0;        
        // With a negative indent the first line is the narrower one, so it starts centred within
        // the box.
        if (this.lineCount > 1 && indent < 0) textX = boxX + (boxWidth - (-indent)) / 2;
        else textX = boxX + 3;
        textY = boxY + 2;

        if (portraitId == 0) {
            SpriteSheet dialogPortrait = ResourceCache.getFrames("say_head");
            g.setClip(0, 0, 240, 320);
            if (dialogPortrait != null)
                dialogPortrait.drawImage(g, textX, textY - dialogPortrait.getTileHeight() - 3);
        }

        if (this.revealFrom == 0 && this.speaker != null) {
            g.setColor(Util.colorSelect);

            Util.drawText(g, speaker, textX, textY + 1);
            textX += Util.measureWidth(speaker);

            Util.drawChar(g, '：', textX, textY + 1, true);
            textX += Util.charWidth('：');

            g.setColor(Util.colorTitle);
        }

        // An escape is a backslash plus a code. 1, b and c set the colour even on earlier pages,
        // so colour carries across pages. n adds 240 to force a wrap, and d draws tile 0 of
        // system_12 and advances 16 pixels.
        for (int i = 0; i < this.visibleChars; i++) {
            char ch = this.text.charAt(i);

            if (ch == '\\') {
                char code = this.text.charAt(i + 1);

                if (code == '1') {
                    g.setColor(0xffffff);
                } else if (code == 'b') {
                    g.setColor(Util.colorSelect);
                } else if (code == 'c') {
                    g.setColor(Util.colorTitle);
                }

                if (code == 'n' && i >= this.revealFrom) {
                    textX += 240;
                } else if (code == 'd' && i >= this.revealFrom) {
                    SpriteSheet iconSheet = ResourceCache.getFrames("system_12");
                    iconSheet.drawTile(g, 0, textX + 2, textY + 2 + 3);
                    textX += 16;
                    i++;

                    continue;
                }

                // An escape pair uses two characters but reveal adds one per frame, so when the
                // pair sits at the reveal edge the count is extended to include the code
                // character.
                if (i >= visibleChars - 1)
                    visibleChars++;

                i++;
                if (code != '"')
                    continue;
            }

            // Characters of earlier pages are skipped, so each page starts again on the box's top
            // line.
            if (i < this.revealFrom)
                continue;

            int textLimit;
            // Centred boxes wrap at the absolute right edge; others at the width-relative limit of
            // boxWidth minus 10.
            if (centered) textLimit = boxWidth + boxX;
            else textLimit = (boxWidth - 6) - 4;

            if (textX + 9 >= textLimit) {
                linesDrawn++;
                // When the page is full, typing stops here, and update waits for a key to start
                // the next page from the character that did not fit.
                if (linesDrawn >= this.maxLines) {
                    this.typing = false; // stop revealing further

                    break;
                }
                
                // A positive indent means the second line is narrower, so it is centred when the
                // wrap happens.
                if (this.lineCount > 1 && indent > 0) textX = boxX + (boxWidth - indent) / 2;
                else textX = boxX + 3;
                textY += 18;
            }

            textX += Util.drawChar(g, ch, textX, textY + 1, true);
        }

        // One character is revealed per draw call, so typing speed follows the frame rate.
        // closeDelay only times auto-dismissal.
        if (this.typing) {
            if (this.visibleChars < this.text.length())
                this.visibleChars++;
            else
                this.typing = false;
        }

        if (!this.typing && this.options != null) {
            // The width is the option text plus the cursor width and 3 pixels per option, minus
            // the separators, which are never drawn. Example: "Yes|No" with an 8-pixel cursor
            // gives that string's width plus 22, minus one '|' width.
            int optionsWidth = (Util.measureWidth(this.options) + this.optionCount * (cursor.getTileWidth() + 3));
            optionsWidth -= Util.measureWidth("|") * (this.optionCount - 1);

            int textOffsetX = (240 - optionsWidth) / 2;

            if (this.framed && !borderless)
                Util.drawPanel(g, textOffsetX, 152, optionsWidth, 22, Util.panelColors);
            

            textX = textOffsetX + (cursor.getTileWidth() + 1);
            textY = 155;

            int option = 0;
            for (int i = 0; i < this.options.length(); i++) {
                char ch = this.options.charAt(i);

                if (ch != '|') {
                    g.setColor(Util.colorTitle);
                    Util.drawChar(g, ch, textX, textY, true);
                }

                // A separator draws nothing but leaves a gap wide enough for the next option's
                // cursor.
                if (ch == '|') {
                    option++;
                    textX += cursor.getTileWidth() + 3;
                } else {
                    if (option == this.selected) {
                        // The cursor sits left of the selected option's first character and shifts
                        // 0 to 3 pixels with tick. Setting option to 255 makes it match no index,
                        // so the cursor is drawn once.
                        cursor.drawImage(g, (textX - cursor.getTileWidth() + (tick % 4)) - 2, textY);
                        option = 255;
                    }
                    textX += Util.charWidth(ch);
                }
            }
        }
    }

    public final void show(String speaker, int portrait, String text, String options, boolean centered, boolean framed,
            int delay) {
        // A call while a box is active is dropped, not queued.
        if (this.active) return;

        // openOverlays counts every shown box and blockers only unqueued ones. update
        // decrements both on dismiss, so the pairs stay balanced.
        if (!this.queued)
            this.scene.blockers++;
        this.scene.openOverlays++;

        this.portraitId = portrait;
        this.framed = framed;
        this.speaker = speaker;
        this.text = text;
        this.options = options;
        this.centered = centered;

        this.lineCount = 1;
        // Only the first \n is counted, so a centred box has at most two lines. The text must not
        // end in a lone backslash, since the character after it is read.
        if (centered) {
            int index = 0;
            for (index = 0; index < text.length(); index++) {
                if (text.charAt(index) == '\\' && text.charAt(index + 1) == 'n') {
                    this.lineCount++;
                    break;
                }
            }

            // Example: a 60-pixel first line over a 40-pixel second gives indent 40; a 40 over 60
            // gives -40.
            if (this.lineCount > 1) {
                int t = Util.measureWidth(text.substring(index + 2, text.length()));
                this.indent = Util.measureWidth(text.substring(0, index));
                if (t < this.indent) this.indent = t;
                else this.indent = -this.indent;
            }
        }

        // A delay of 0 selects the default of Util.dialogDelay frames before a centred box closes
        // itself.
        this.closeDelay = delay == 0 ? Util.dialogDelay : delay;
        this.typing = true;
        this.active = true;
        this.timer = 0;
        this.visibleChars = 0;
        this.revealFrom = 0;

        if (options != null) {
            this.cursor = ResourceCache.getFrames("system_9");
        }

        if (centered) {
            this.boxWidth = (Util.measureWidth(text) + 12);
            this.boxHeight = (this.lineCount * 18) + 6;

            this.boxX = (240 - this.boxWidth) / 2;
            this.boxY = (320 - this.boxHeight) / 2;

            // Centred text appears whole, so the next draw ends typing at once.
            this.visibleChars = text.length();
        } else {
            this.boxWidth = 239;           
            if (!borderless) this.maxLines = 3;
            else this.maxLines = 14;

            // Example: 3 lines give height 64 at boxY 255 along the bottom; borderless gives 14
            // lines, height 262, at (3, 5).
            this.boxHeight = (18 * this.maxLines) + 10;
            this.boxX = 0;
            if (!borderless) this.boxY = (320 - this.boxHeight) - 1;
            else { this.boxX = 3; this.boxY = 5; }
        }

        if (options != null) {
            this.optionCount = 1;
            this.selected = 0;

            // The option count is the number of separators plus one; counting stops once it passes
            // 4.
            for (int i = 0; i < options.length(); i++) {
                if (options.charAt(i) == '|') {
                    this.optionCount++;

                    if (this.optionCount > 4)
                        return;
                }
            }
        }
    }

    public final void update() {
        if (!this.active)
            return;

        if (!this.typing) {
            boolean dismiss = false;

            if (centered) {
                // timer counts frames only after typing ends, since the typing branch resets it.
                if (++this.timer > this.closeDelay)
                    dismiss = true;
            } else {
                if (Input.isPressed(4, false) || Input.isPressed(5, false)) {
                    this.typing = true;
                    // A press restarts typing from the character that overflowed the last page; if
                    // the whole text is already shown, the box closes instead.
                    this.revealFrom = this.visibleChars - 1;

                    if (this.visibleChars == this.text.length())
                        dismiss = true;
                }

                if (this.options != null) {
                    // Keys 3 and 1 move the selection, clamped to 0 through optionCount minus 1.
                    if (Input.isPressed(3, true)) {
                        if (--this.selected < 0)
                            this.selected = 0;
                    }

                    if (Input.isPressed(1, true)) {
                        if (++this.selected >= this.optionCount)
                            this.selected = this.optionCount - 1;
                    }
                }

                Input.clear();
            }

            if (dismiss) {
                if (this.options != null) {
                    // The chosen option index is handed to the scene through choice.
                    this.scene.choice = this.selected;
                    this.cursor = null;
                }

                // These decrements mirror the increments in show, including the queued check.
                this.active = false;
                if (!this.queued)
                    this.scene.blockers--;
                this.scene.openOverlays--;
            }
        } else {
            this.timer = 0;
        }

        this.tick++; // animate cursor
    }
}
