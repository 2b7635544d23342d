/*
 * Runs a blocking, modal text dialog on a 240x320 screen. The constructor lays out a panel from
 * kind, wraps the text to the content width and decides whether it must scroll. run installs the
 * instance as GameCanvas.dialog and runs runLoop, which calls update in fixed 80 ms ticks and
 * repaints, until a key handler clears running. In input modes, paint points
 * GameCanvas.keyInput.textBuffer at the field being edited, and update and the key handlers then
 * read and reset that shared buffer. The static preselect is shared across instances and shapes
 * the kind 4 layout and preview.
 */
package z.playw.template;

import javax.microedition.lcdui.Graphics;

import z.playw.j2me.graphics.BitmapFont;

public final class TextInputScreen
{
	/**
	 * Stays 0 unless mode 1 sets 1 or 2, or mode 8 sets 3, before the loop ends.
	 */
	public int result = 0;
	
	public GameCanvas canvas;
	public int mode = 0;
	public int kind = 0;
	
	public BitmapFont font;
	public char text[] = new char[0];
	public char altText[] = new char[0];
	public StringBuffer topBuffer = new StringBuffer();
	public StringBuffer bottomBuffer = new StringBuffer();
	public short[][] glyphs;
	public char[] label = new char[0];
	public int left = 0;
	public int top = 0;
	public int width = 0;
	public int height = 0;
	public int innerTop = 0;
	public int innerBottom = 0;
	public int borderGap = 0;
	public int borderSize = 0;
	public int contentX = 0;
	public int contentY = 0;
	public int contentW = 0;
	public int contentH = 0;
	public int hintY = 0;
	/**
	 * 1 means scroll up and 2 means scroll down; update repeats the step each tick until the next
	 * key event resets it to -1.
	 */
	public int pendingAction = -1;
	public boolean scrollable = false;
	public int scrollOffset = 0;
	public int visibleCount = 0;
	public int flags;
	
	private boolean firstFieldActive = true;
	
	private boolean animated = false;
	private long startTime;
	private int textAlign;
	
	/**
	 * -1 means none; only the private constructor and runPreselected assign it, so the public path
	 * keeps whatever value was last stored.
	 */
	public static int preselect = -1;
	
	
	public TextInputScreen(int nMode, int nKind, char[] aName, char[] aLabel, BitmapFont textArea, GameCanvas gc, int flags)
	{
		init(nMode, nKind, aName, new char[0], aLabel, textArea, gc, flags);
	}

	
	/**
	 * Stores preselect before init because the kind 4 layout reads it while sizing the panel.
	 */
	private TextInputScreen(int nMode, int nKind, char[] aName, char[] aLabel, BitmapFont textArea, GameCanvas gc, int flags, int preselectedchar, int xx)
	{
		preselect = preselectedchar;
		init(nMode, nKind, aName, new char[0], aLabel, textArea, gc, flags);
	}

	
	private void init(
			int nMode, int nKind,
			char[] aName,
			char[] aExtra,
			char[] aLabel, BitmapFont textArea, GameCanvas gc, int flags)
	{
		mode = nMode;
		kind = nKind;
		text = aName;
		altText = aExtra;
		label = aLabel;
		// The byte cast keeps only the low 8 bits, sign-extended: 0x1FF becomes -1, and 0x109
		// becomes 9.
		this.flags = (byte) flags;
		font = textArea;
		canvas = gc;
		animated = false;
		// Any kind not listed leaves left, top, width and height at 0. Kinds 1 and 2 start at 30,
		// below the 30-pixel label band that paint draws at the top.
		switch (nKind) {
		case 0:
			left = 0;
			top = 0;
			width = 240 - left * 2;
			height = 320 - top - 14;
			textAlign = 3;
			break;
		case 1:
		case 2:
			left = 0;
			top = 30;
			width = 240 - left * 2;
			height = 320 - top - 14;
			textAlign = 3;
			break;
		case 3:
			left = 0;
			top = 106;
			width = 240;
			height = 106;
			textAlign = 3;
			break;
		case 7:
			left = 8;
			top = 8;
			width = 240 - left * 2;
			// The panel height comes from the sprite's step for 6, less 8 pixels of margin at top
			// and bottom.
			height = Level.characterSprite.stepOf(6) - top * 2;
			textAlign = 3;
			animated = true;
			// The start time drives the time-based scrolling in paint.
			startTime = Level.getTime();
			break;
		case 5:
			left = 0;
			top = 106;
			width = 240;
			height = 106;
			textAlign = 3;
			break;
		case 4:
			int frameHeight = Level.characterSprite.stepOf(6);
			// Places the panel 12 pixels inside a bottom frame of height H: for H = 100, top is
			// 232 and height is 76, so the panel ends at 308.
			top = 320 - frameHeight + 12;
			height = frameHeight - 24;
			if (preselect == -1) {
				left = 12;
				width = 240 - left * 2;
			} else {
				left = Level.characterSprite.frameNumber(preselect) + 1;
				width = 240 - left - 8;
			}

			textAlign = 6;
			break;
		}
		
		// One pixel inside the panel; the scroll markers in paint are placed relative to these.
		innerTop = top + 1;
		innerBottom = top + height - 1;
		borderSize = 5;
		borderGap = borderSize * 2;
		
		if (animated) {
			contentX = left + 1;
			contentY = innerTop;
			contentW = width - 2;
			contentH = height;
		} else {
			contentX = left + 1;
			contentY = innerTop + borderSize + 1;
			contentW = width - 2;
			contentH = height - 2 - borderSize * 2 - 2;
		}
		
		glyphs = textArea.wrapLines(aName, contentW);
		// n lines take n line-steps less one spacing, since no gap follows the last line: 3 lines
		// at height 12 with spacing 2 give 40.
		int textHeight = glyphs.length * (BitmapFont.getLineHeight() + BitmapFont.getLineSpacing()) - BitmapFont.getLineSpacing();
		
		pendingAction = -1;
		if (textHeight > contentH) {
			scrollable = true;
		}
		
		// Whole lines only; a partly visible line is not counted.
		visibleCount = contentH / (BitmapFont.getLineHeight() + BitmapFont.getLineSpacing());
		
		switch (nKind) {
		case 2:
			// Center the text plus the input box vertically.
			contentY += contentH - textHeight - 16 - 8 >> 1;

			// The input box starts 8 pixels below the text.
			hintY = contentY + textHeight + 8;
			break;
		}
	}
	
	
	public final void paint(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		switch (kind) {
			case 0:
				g.setColor(0x000000);
				g.fillRect(0, 0, 240, 320);
			break;
			case 1:
			case 2:
				g.setColor(0x000000);
				g.fillRect(0, 0, 240, 320);
				break;
			case 3:
				g.setColor(0x000000);
				g.fillRect(left, top, width, height);
				break;
			case 4:
					paintPreview(g);
				break;
			case 5:
					Level.map.draw(g, Level.cameraX, Level.cameraY);
				break;
			case 7:
				int frameHeight = Level.characterSprite.stepOf(6);
				Level.characterSprite.draw(g, 6, 0L, 0, frameHeight, 0, false);
				// Scrolls one pixel per 100 ms and wraps after the full text height. The first 20
				// pixels are clamped to 0, so the text holds still for 2 s: 2500 ms gives 25 - 20
				// = 5.
				int interval = (int) (Level.getTime() - startTime);
				if (glyphs.length == 0)
					scrollOffset = 0;
				else {
					scrollOffset = interval / 100 %(glyphs.length * (BitmapFont.getLineHeight() + BitmapFont.getLineSpacing()));
					scrollOffset -= 20;
					if (scrollOffset < 0)
						scrollOffset = 0;
				}
			break;
		}
		if (label != null)
        if (label.length != 0)
        	font.drawBlock(g, label, 0, 0, 240, 30, 3);
		// Clipping to the content rectangle hides lines that are scrolled partly out.
		g.setClip(contentX, contentY, contentW, contentH);
		switch (mode) {
		case 0:
		case 1:
		case 2:
		case 8:
		case 7:
			if (scrollable) {
				font.drawWrapped(g, text, glyphs, contentX, contentY + 14 - scrollOffset % (BitmapFont.getLineHeight() + BitmapFont.getLineSpacing()), contentW, textAlign, scrollOffset / (BitmapFont.getLineHeight() + BitmapFont.getLineSpacing()), visibleCount + 1);	
			} else {
				font.drawBlock(g, text, contentX, contentY, contentW, contentH, textAlign);
			}
			break;
		default:
			if (mode == 3) {
				font.drawBlock(g, text, contentX, contentY, contentW, contentH, 17);
				g.drawRect(4, hintY, 231, 15);
				// Set on every paint, so typing goes into topBuffer, and update measures that
				// buffer.
				GameCanvas.keyInput.textBuffer = topBuffer;
				font.drawBlock(g, GameCanvas.keyInput.textBuffer.toString(), 4, hintY, 232, 16, 3);
			} else if (mode == 5) {
				paintDualBoxes(g);
			} else if (mode == 6) {
				font.drawBlock(g, text, contentX, contentY, contentW, contentH, textAlign);
			}
			break;
		}
		if (!animated) {
			if (scrollable) {
				g.setClip(left, top, width, height);
				g.setColor(0x5BE6FF);
				// Each row j narrows by 2 pixels around the screen centre, widths 10, 8, 6, 4 and
				// 2. The top stack narrows toward innerTop and the bottom stack toward
				// innerBottom, which gives two opposed wedges. They are drawn whenever the text is
				// scrollable, whatever the offset.
				for (int j = 0; j < borderSize; j++) {
					int i = borderGap - 2 * j;
					int k = 240 - i >> 1;
					g.drawLine(k, innerTop + borderSize - j - 1, k + i - 1, innerTop + borderSize - j - 1);
					g.drawLine(k, innerBottom - borderSize + j, k + i - 1, innerBottom - borderSize + j);
				}
			}
			g.setClip(0, 0, 240, 320);
			// Passes flags, which update rewrites in input modes, so the soft keys follow the
			// length of the input.
			GameCanvas.drawSoftKeys(g, flags);
		}
	}

	private static void paintPreview(Graphics g)
	{
		Level.characterSprite.draw(g, 6, 0L, 0, 320, 0, false);
		if (TextInputScreen.preselect != -1)
			Level.characterSprite.drawSprite(g, TextInputScreen.preselect, 0, 320, 0);
	}
	
	/**
	 * The two fields are drawn 53 pixels above and below hintY. firstFieldActive chooses which buffer
	 * receives the typing.
	 */
	private void paintDualBoxes(Graphics g)
	{
		font.drawBlock(g, text, contentX, contentY - 53, contentW, contentH, 17);
		g.drawRect(4, hintY - 53, 231, 15);
		// Switching the shared buffer here, during paint, is what routes typed characters into the
		// field that is in focus.
		if (firstFieldActive) {
			GameCanvas.keyInput.textBuffer = topBuffer;
		}
		font.drawBlock(g, topBuffer.toString(), 4, hintY - 53, 232, 16, 3);
		
		font.drawBlock(g, altText, contentX, contentY + 53, contentW, contentH, 17);
		g.drawRect(4, hintY + 53, 231, 15);
		if (!firstFieldActive) {
			GameCanvas.keyInput.textBuffer = bottomBuffer;
		}
		// The second field is masked.
		String x = "";
		// One X is drawn for each typed character.
		for (int y = 0; y < bottomBuffer.length(); y++)
			x += "X";
		font.drawBlock(g, x, 4, hintY + 53, 232, 16, 3);
	}
	
	public static int run(int mode, int kind, char[] aName, char[] aLabel, BitmapFont textArea, GameCanvas gc, int flags)
	{
		// Blocks until runLoop ends; the result is read before the dialog reference is cleared.
		GameCanvas.dialog = new TextInputScreen(mode, kind, aName, aLabel, textArea, gc, flags);
		GameCanvas.dialog.runLoop();
		int r = GameCanvas.dialog.result;
		GameCanvas.dialog = null;
		System.gc();
		return r;
	}

	public static int runPreselected(int mode, int kind, char[] aName, char[] aLabel, BitmapFont textArea, GameCanvas gc, int flags, int preselectedchar, int xx)
	{
		GameCanvas.dialog = new TextInputScreen(mode, kind, aName, aLabel, textArea, gc, flags, preselectedchar, xx);
		TextInputScreen.preselect = preselectedchar;
		GameCanvas.dialog.runLoop();
		int r = GameCanvas.dialog.result;
		GameCanvas.dialog = null;
		System.gc();
		return r;
	}

	/**
	 * Scrolling continues 2 pixels per tick while a direction is held.
	 */
	private void update()
	{
		processEvents();
		if (scrollable) {
			if (pendingAction == 1) {
				scrollUp();
			} else {
				if (pendingAction == 2) {
					scrollDown();
				}
			}
		}
		switch (mode) {
		case 3:
		case 5:
			int i;
			// The minimum length is 2 in the first field and 4 in the second.
			if (firstFieldActive)
				i = 2;
			else
				i = 4;
			// Empty gives 4, too short gives 8 and long enough gives 9. Only 9 has bit 1 set,
			// which is the bit that the confirm handlers test, so confirming is possible only when
			// the text is long enough.
			if (GameCanvas.keyInput.textBuffer.length() == 0) {
				flags = 4;
			} else {
				if (GameCanvas.keyInput.textBuffer.length() < i) {
					flags = 8;
				} else {
					if (GameCanvas.keyInput.textBuffer.length() >= i)
						flags = 9;
				}
			}
		}
	}
	
	private void processEvents()
	{
		if (GameCanvas.keyInput == null)
			return;
		// Drains every queued event in one tick. The inner switch is on the character read, and
		// the outer one on the event type.
		while (GameCanvas.keyInput.hasEvents) {
			pendingAction = -1;
			char c = GameCanvas.keyInput.readChar();
			switch (GameCanvas.keyInput.pendingEvent) {
			case 0:
				switch (c) {
				case 50:
				case 5:
					switch (mode) {
					case 5:
						if (!firstFieldActive)
							firstFieldActive = true;
						break;
						default:
							// Outside mode 5, these codes scroll at once and also set
							// pendingAction, so update keeps scrolling while the key is held.
							if (scrollable) {
								pendingAction = 1;
								scrollUp();
							}
					break;
					}
					break;
				case 56:
				case 6:
					switch (mode) {
					case 5:
						// Moves to the second field only when the flags allow confirming. The
						// shared buffer is replaced, so the first field's text is left in
						// topBuffer.
						if (((flags & 1) == 1) && firstFieldActive) {
							firstFieldActive = false;
							GameCanvas.keyInput.textBuffer.toString();
							GameCanvas.keyInput.textBuffer = new StringBuffer();
						}
						break;
						default:
							if (scrollable) {
								pendingAction = 2;
								scrollDown();
							}
					break;
					}
					break;
				case 9:
					switch (mode) {
					case 3:
						handleBackspace(false);
						break;
					case 5:
						handleBackspace(true);
						break;
					}
					break;
					case 1:
			
					switch (mode) {
					case 0:
						// In mode 0 this key closes the dialog only when bit 4 is set.
						if ((flags & 4) == 4)
							running = false;
						break;
					case 1:
						result = 2;
						running = false;
						break;
					case 3:
						handleBackspace(false);
						break;
					case 5:
						handleBackspace(true);
						break;
					case 8:
						result = 3;
						running = false;
						break;
					}
					break;
					case 0:
					switch (mode) {
					case 0:
					case 3:
					case 8:
						// c is 0 on this path, so the test reduces to (flags & 1) != 1: the dialog
						// closes only when bit 1 is set.
						if ((c != 0 || (flags & 1) != 1) && (flags & 1) != 1)
							break;
						running = false;
						break;
					case 5:
						if (((flags & 1) == 1) && firstFieldActive) {
							firstFieldActive = false;
							GameCanvas.keyInput.textBuffer.toString();
							GameCanvas.keyInput.textBuffer = new StringBuffer();
						} else
						{
							// In the second field, a confirm with bit 1 set ends the dialog, and
							// result stays 0.
							if (((flags & 1) == 1) && !firstFieldActive) {
								GameCanvas.keyInput.textBuffer.toString();
								running = false;
							}
						}
						break;
					case 1:
						result = 1;
						running = false;
						break;
					}
					break;
				}
				continue;

			case 1:
				pendingAction = -1;
				break;
			}
			continue;
		}
		// Overwritten only after the queue is empty, with a value that matches neither event case
		// above.
		GameCanvas.keyInput.pendingEvent = -100;
	}
	

	private void handleBackspace(boolean dualField)
	{
		// Deletes from whichever buffer paint last made current.
		if (GameCanvas.keyInput.textBuffer.length() > 0) {
			GameCanvas.keyInput.textBuffer.deleteCharAt(GameCanvas.keyInput.textBuffer.length() - 1);
		} else if (dualField && !firstFieldActive) {
			// Empty second field: step back to the first one.
			firstFieldActive = true;
		} else
			running = false;
	}
	
	private void scrollDown()
	{
		scrollOffset += 2;
		// The limit is the offset that shows the last line at the bottom: 10 lines, 6 visible and
		// a step of 14 give 56.
		if (scrollOffset >= (glyphs.length - visibleCount) * (BitmapFont.getLineHeight() +  BitmapFont.getLineSpacing())) {
			scrollOffset = (glyphs.length - visibleCount) * (BitmapFont.getLineHeight() + BitmapFont.getLineSpacing());
		}
	}
	
	private void scrollUp()
	{
		scrollOffset -= 2;
		if (scrollOffset < 0) {
			scrollOffset = 0;
		}
	}
	
	/**
	 * Cleared by stop, by the key handlers and by backspace on an empty field; runLoop exits when
	 * it is false.
	 */
	private boolean running;
	
	public final void stop()
	{
		running = false;
	}
	
	private void runLoop()
	{
		// Clearing input on entry and exit keeps key presses from leaking between the dialog and
		// the caller.
		GameCanvas.keyInput.clear();
		GameCanvas.lastFrameTime = System.currentTimeMillis();
		GameCanvas.accumulated = 0;
		running = true;
		
		while ((running) && (GameCanvas.running)) {
			GameCanvas.frameDirty = false;
			
			// Fixed-step updates, 80 ms per tick.
			GameCanvas.accumulated += GameCanvas.tickDelta();
			// Strictly more than 80 is needed: an accumulated 170 runs two updates and leaves 10,
			// while exactly 80 waits for the next pass.
			while (GameCanvas.accumulated > 80 && running) {
				GameCanvas.frameDirty = true;
				
				update();
				GameCanvas.accumulated -= 80;
			}
			// Repaints only when at least one update ran during this pass.
			if (GameCanvas.frameDirty) {
				canvas.repaint();
				canvas.serviceRepaints();
			}
			try {
				Thread.sleep(5L);
			} catch (InterruptedException localInterruptedException) {
				localInterruptedException.printStackTrace();
			}
		}
		GameCanvas.keyInput.clear();
	}
}
