/*
 * Static helpers and shared state for a Java ME game. The public static fields hold tuning values
 * and UI settings that other classes read and change. Save bytes and sound settings are kept in
 * two RMS record stores. Text, digits, item icons and framed panels are drawn with sprite sheets
 * and glyph helpers. Resources are opened into inputStream, and length-prefixed UTF-8 strings are
 * read and split into tables of rows and cells. decodeStrings, decodeBase64 and unmaskBuffer work
 * in that order through the shared decodeBuffer and decodeLength.
 */
package unnamed;

import Engine.Midlet;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class Util {
	public static int escapeChance = 100;
	public static String[] equipCategories = { "武器", "头盔", "铠甲", "手部",
			"饰品" };
	/**
	 * Four pairs of values; row 0 is all zero.
	 */
	public static int[][] levelUpGains = { { 0, 0 }, { 6, 2 },
			{ 5, 3 }, { 4, 4 } };
	public static int colorTitle = 0xe6e6e6;
	public static int colorSelect = 0xffff00;
	public static int cursorRowColor = 0x795f3c;
	public static String magicLabel = "魔法";
	public static int middleOffset = 0;
	public static int spacing = 15;
	public static int rows = 5;
	public static int titleCursorX = 48;
	public static int titleCursorY = 85;
	public static int titleMenuX = 50;
	public static int titleMenuY = 92;
	public static int titleRowStep = 17;
	public static int dialogDelay = 24;
	public static byte spriteHeight = 24;
	public static boolean battlePortraits = false;
	public static byte bigFontFrames = 3;
	public static SpriteSheet loadingIcon = null;
	public static byte doubleHitChance = 6;
	public static SpriteSheet bigFont = null;
	public static byte loadingFrames = 10;
	public static int[] slotCounts = { 0, 0, 0, 0, 0 };
	public static int menuTextColor = 0;
	public static int[] levelUpStats = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	public static int arrowColor = 0;
	public static int barColor = 0;
	public static int thumbColor = 0;
	public static int cellSize = 16;
	/**
	 * Copied from cellSize once, at class initialisation, so later changes to cellSize do not
	 * reach it.
	 */
	public static int spriteWidth = cellSize;
	public static int baseLine = 0;
	public static Vector levelRewards = new Vector();
	public static byte stateFlag = 0;
	public static String[] messages = null;
	public static int maxSlots = 5;
	public static boolean soundOn = true;
	public static boolean shadowEnabled = false;
	public static int maxParty = 3;
	public static int enemyFleeChance = 7;

	/**
	 * Read from and written to record 1 of the "message" store by loadSave.
	 */
	public static byte[] saveData = new byte[20];
	
	private static int[] clipBounds = new int[] { 0, 0, 0 }; // text x, text y, text offset
	/**
	 * Seeded with the current time, so each run gives a different sequence.
	 */
	private static Random random = new Random( System.currentTimeMillis() ); 
	public static String playerLayout = "4*2*4";
	
	/**
	 * Scratch stacks for parseTable: rowStack holds row boundaries and cellStack holds cell
	 * boundaries within one row. Each call clears and refills them.
	 */
	private static IntStack rowStack;
	private static IntStack cellStack;
	
	static {
		rowStack = new IntStack( 200 );
		cellStack = new IntStack( 200 );
	}

	/**
	 * drawSoundSettings places the thumb at the start of the bar for 0 and at the end for 9.
	 * loadSetting sets it to 5 by default and to 0 when muted.
	 */
	public static int soundLevel = 5;
	public static int savedSoundLevel = 5;
	/**
	 * Scratch for drawNumber, holding digits least significant first, plus an optional sign tile.
	 */
	private static byte[] digitBuffer = new byte[ 9 ]; 
	/**
	 * Rows are read by drawPanel as RGB triples: row 0 is the outer border, row 1 the fill and row
	 * 2 the inner border.
	 */
	public static int[][] panelColors = new int[][] { { 0, 0, 0 }, { 0x90, 0x2f, 0x4a }, { 0xff, 0xff, 0xff } };
	/**
	 * Filled by decodeBase64 and unmasked in place by unmaskBuffer.
	 */
	private static byte[] decodeBuffer = null;
	/**
	 * Count of real decoded bytes, with padding already taken off.
	 */
	private static int decodeLength = 0;
	public static String decodedTitle;
	public static String decodedText;
	
	// undoes the rolling xor mask over the decoded bytes
	private static void unmaskBuffer() 
	{
        // Byte 0 is left unchanged and seeds the key. Each later byte is XORed with the current
        // key, then the key is rotated right by one bit and XORed with the byte just produced.
        int lastVal = decodeBuffer[ 0 ] & 0xff;
        for ( int i = 1; i < decodeLength; ++i )
        {
            decodeBuffer[ i ] = (byte) ( decodeBuffer[ i ] & 0x00ff ^ lastVal );
            // Example: key 0x03 and byte 0x05 give 0x06. The key rotates to 0x81, and 0x81 XOR
            // 0x06 gives the next key, 0x87.
            lastVal = ( ( ( lastVal >>> 1 ) | ( lastVal << 7 ) ) & 0xff ^ decodeBuffer[ i ] & 0x00ff ) & 0xff;
        }
	}

    /**
     * Returns true and fills decodedTitle and decodedText. After unmasking, byte 0 is the title
     * length, the title follows as one byte per char, and the rest is read as two-byte chars with
     * the low byte first. Both strings are reset to empty first.
     */
    public static boolean decodeStrings( String text )
    {
		decodedTitle = "";
		decodedText = "";

		// find-out equal signs count
		char[] chars = text.toCharArray();
		int end = chars.length - 1;
		int equalSigns = 0;
		// Counts the trailing '=' characters from the end of the text.
		while( end > 0 && chars[ end ] == '=' ) {
			--end;
			++equalSigns;
		}

		// only two padding symbols are allowed
		if( equalSigns > 2 )
			return false;
		
		// symbol scan; it never rejects anything
		int pos;
		for( pos = 0; pos <= end; ++pos ) {
		}
		
		if( pos < end )
			return false;
		
        // The whole array is passed, '=' included. decodeBase64 maps '=' to 0 and uses its own
        // padding check to trim the length.
        decodeBase64( chars, chars.length );
        unmaskBuffer();
        
		// The byte is signed, so a value above 127 reads as negative and gives an empty title.
		byte length2 = decodeBuffer[ 0 ];

		// 8-bit characters used in title
		StringBuffer buffer = new StringBuffer();
		for( int c = 0; c < length2; ++c )
			buffer.append( (char) decodeBuffer[ c + 1 ] );

		StringBuffer result = new StringBuffer();
		// Example: bytes 0x41, 0x00 after the title give the char 0x0041.
		for( int c = length2 + 1; c < decodeLength; c += 2 )
			result.append( (char) ( ( ( decodeBuffer[ c + 1 ] << 8 ) & 0xff00 ) | ( decodeBuffer[ c ] & 0x00ff ) ) );
		
		decodedTitle = buffer.toString();
		decodedText = result.toString();
		
    	return true;
    }
    
	public static int getRed( int rgb )
	{
		return ( rgb & 0xff0000 ) >> 16;
	}

	public static int getGreen( int rgb )
	{
		return ( rgb & 0x00ff00 ) >> 8;
	}

	public static int getBlue( int rgb )
	{
		return ( rgb & 0x0000ff );
	}
	
	// alphabet: digits, upper case, lower case, '+', '/'
    private static void decodeBase64( char[] chars, int length )
    {
        // Rounds the length down to a multiple of four. Any characters after the last full group
        // are ignored.
        int stripped = length & 0xfffc;
        int padding = 0;
        		
        if( chars[ stripped - 2 ] == '=' )
            padding = 2;
        else if( chars[ stripped - 1 ] == '=' )
            padding = 1;

        // Example: 8 characters with one '=' give 7, then 6 after padding, so decodeLength is 5
        // bytes. Two '=' give 4 bytes and none give 6.
        int decodedLength = stripped / 4 * 3 + 1;
        byte[] decoded = new byte[ decodedLength + 1 ];    
        for( int i = 0; i <= padding; i++ )
            decoded[ decodedLength - i ] = 0;
   			
		decodedLength -= padding;
       		
        decodeBuffer = decoded;
        decodeLength = decodedLength - 1;    

        for( int i = 0, offset = 0; i < stripped; i += 4, offset += 3 ) {
            int val = 0;
            // Characters are scanned from last to first, so the first character of each group ends
            // up in the lowest six bits. Digits map to 0-9, upper case to 10-35 and lower case to
            // 36-61. Any other character, '=' included, maps to 0.
            for( int j = i + 3; j >= i; --j ) {
            	byte b = 0x00;
               	if( chars[ j ] == '/' )
              		b = 0x0000003f;    
                else if ( chars[ j ] == '+' )
                    b = 0x0000003e;
                else if( chars[ j ] >= '0' && chars[ j ] <= '9' )
                    b = (byte) ( chars[ j ] - 48 );
                else if( chars[ j ] >= 'A' && chars[ j ] <= 'Z' )
                    b = (byte) ( ( chars[ j ] - 65 ) + 10 );
                else if( chars[j] >= 'a' && chars[ j ] <= 'z' )
                    b = (byte) ( ( chars[ j ] - 97 ) + 36 );
               
	            val = ( val << 6 ) | ( b & 0x00ff );
            }
            
            // The 24-bit group is stored low byte first.
            decoded[ offset ] = (byte) ( val & 0x000000ff );
            decoded[ offset + 1 ] = (byte) ( ( val >>> 8 ) & 0x000000ff );
            decoded[ offset + 2 ] = (byte) ( ( val >>> 16 ) & 0x000000ff );
        }
    }
	public static DataInputStream inputStream;
	/**
	 * Opens or creates the "message" store. A next record ID of 1 means no record was ever added.
	 * In that case, or when clearIt is set, the store is deleted and rebuilt with saveData as its
	 * single record. Otherwise record 1 is read into saveData. Any failure is swallowed.
	 */
	public final static void loadSave( boolean clearIt ) {
		try {
			RecordStore rs = null; // 存储对象
			rs = RecordStore.openRecordStore( "message", true );

			int num = rs.getNextRecordID();
			if( clearIt || num - 1 == 0 ) {
				rs.closeRecordStore();
				RecordStore.deleteRecordStore( "message" );
				rs = RecordStore.openRecordStore( "message", true );
				// Zeroing happens only for a brand-new store. A clearIt rebuild keeps the current
				// saveData and writes it as the new record 1.
				if (num - 1 == 0) {
					for (int i = 0; i < saveData.length; ++i)
						saveData[i] = 0;
				}
				rs.addRecord(saveData, 0, saveData.length);
				rs.closeRecordStore();
				return;
			}
			rs.getRecord((short) 1, saveData, 0);
			rs.closeRecordStore();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Uses an enabled flag of -1 to mean the defaults (on, level 5). Any other value is stored
	 * with the current soundLevel when the store is cleared. An empty store always takes the
	 * defaults, and otherwise the stored two bytes overwrite both values. The finally block runs
	 * even after a swallowed exception.
	 */
	public final static void loadSetting(boolean clear, GameCanvas canvas, int enabled) {
		byte[] setting = new byte[3];

		if (enabled == -1) {
			setting[0] = 1; // 按键声
			setting[1] = 5; // 音量
		} else {
			setting[0] = (byte) enabled; // 按键声
			setting[1] = (byte) soundLevel; // 音量
		}

		try {
			RecordStore rs = RecordStore.openRecordStore("setting", true); // 存储对象
			int num = rs.getNextRecordID();
			if (clear || num - 1 == 0) {
				rs.closeRecordStore();
				RecordStore.deleteRecordStore("setting");

				rs = RecordStore.openRecordStore("setting", true);
				if (num - 1 == 0) {
					setting[0] = 1;
					setting[1] = 5;
				}

				// Only the flag and the level are written, even though the array has three bytes.
				rs.addRecord(setting, 0, 2);
				rs.closeRecordStore();
			} else {
				rs.getRecord((short) 1, setting, 0);
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return;
		} finally {
			// A first byte of 1 unmutes the sound object and keeps the stored level. Any other
			// value mutes it and zeroes the level.
			if (setting[0] == 1) {
				canvas.sound.setMuted(false);
				soundLevel = setting[1];
			} else {
				canvas.sound.setMuted(true);
				soundLevel = 0;
				setting[1] = 0;
			}
		}
	}

	/**
	 * When shadows are on, the glyph is first drawn in black one pixel down and to the right. The
	 * caller's colour is then restored for the main glyph.
	 */
	private static final void drawShadowText( Graphics g, char chr, int x, int y )
	{
		if ( shadowEnabled ) {
			int oldColor = g.getColor();
			g.setColor( 0 );
			Screen.drawGlyph( g, chr, x + 1, y + 1 );
			g.setColor( oldColor );
		}

		Screen.drawGlyph( g, chr, x, y );	
	}
	
	/**
	 * Digits advance 7 px, the fullwidth solidus 14, chars above 0x100 18, and everything else 13.
	 */
	public static int charWidth( char character )
	{
		if ( character >= '0' && character <= '9' ) {
			return 7;
		}
		else
		if ( character == '\uff0f' ) {
			return 14;
		}
		else if ( character > 0x100 ) {
			return 18;
		}
		
		return 13;
	}
	
	public static Image loadImage( String fileName )
	{
		try {
			return ResourceCache.getImage( fileName );
		} catch ( Exception e ) {
			return null;
		}
	}
	
	/**
	 * Returns the horizontal advance in pixels. actualDraw suppresses only the digit sprites;
	 * other glyphs and the 'x' tile are drawn either way.
	 */
	public static int drawChar( Graphics g, char character, int x, int y, boolean actualDraw )
	{
		int width = 0; 
		
		// ASCII and ideographic spaces advance 8 px without drawing.
		if ( character == ' ' || character == '\u3000' ) {
			width = 8;			
		}
		else if ( character == '/' ) {
			
			width = charWidth( character );
			drawShadowText( g, character, x, y );
		}
		else if ( character ==  'x'  ) {			
			ResourceCache.getFrames( "system_11" ).drawTile( g, 10, x + 1, y + 3 );
			width = 7;
		}
		else if ( character >= '0' && character <= '9' ) {
			if( actualDraw )
				drawNumber( g, "system_11", x + 7, y + 3, character - '0', false );
			width = 8;
		}
		else {				
			drawShadowText( g, character, x, y );
			width = charWidth( character );
		}

		return width;
	}

	/**
	 * Returns the shared clipBounds array, reused on every call, so callers must read it before
	 * the next call. Without params, text starts one pixel below y. With params, icon tile
	 * params[0] is drawn, text shifts by 3 px each way and the offset becomes 12.
	 */
	public static int[] drawItemIcon( Graphics g, int x, int y, Item item )
	{

		int textOffset = 0;
		int textX = x;
		int textY = y + 1;
		
		if( item.params != null ) {
			textX += 3;
			textY += 3;
			SpriteSheet images = ResourceCache.getFrames( "system_10" );
			if ( images != null && item != null ) {
				images.drawTile( g, item.params[ 0 ], textX, textY + 1 );
			}
			
			// Resets the clip to the full 240x320 screen in case the tile drawing narrowed it.
			g.setClip( 0, 0, 240, 320 );
			textOffset = 12;
		}
		
		clipBounds[ 0 ] = textX;
		clipBounds[ 1 ] = textY - 1;
		clipBounds[ 2 ] = textOffset;
		
		return clipBounds;
	}
	
	public static void drawTitleBar( Graphics g, String title  )
	{
		// A 26 px strip on the bottom edge, from y 294 to 320.
		drawPanel( g, 0, 294, 240, 26, panelColors );
		g.setColor( colorTitle );
		drawText( g, title, 4, 298 );
	}
	
	/**
	 * Without a sign, the digits end at x. With a sign, the whole run is centred on x and uses
	 * tile 10 for positive values and 11 for zero or negative. Example: -42 with the sign and 6 px
	 * tiles fills the buffer as 2, 4, 11, starts at x - 9 and draws 11, 4, 2.
	 */
	public static void drawNumber( Graphics g, String spriteName, int x, int y, int value, boolean forceDrawSign )
	{
		int digitCount = 0;
		boolean positive = value > 0;		
		
		value = Math.abs( value );
		y += 1;
		if( value == 0 ) {			
			// Zero still needs one tile, because the loop below would add none.
			digitBuffer[ digitCount++ ] = 0;
		} else {		
			while( value > 0 ) {
				digitBuffer[ digitCount++ ] = (byte) ( value % 10 );
				value /= 10;
			}
		}

		SpriteSheet frames = ResourceCache.getFrames( spriteName );
		
		int currentX;
		int currentY = y;
		int frameWidth = frames.getTileWidth();
		
		if( forceDrawSign ) {
			// The nine-slot digit buffer bounds the input: at most nine digits without a sign and
			// eight with one.
			digitBuffer[ digitCount++ ] = (byte) ( positive ? 10 : 11 );
			currentX = x - frameWidth * digitCount / 2;				
		} else {
			currentX = x - frameWidth * digitCount;				
		}

		for( int i = digitCount - 1; i >= 0; --i ) {
			frames.drawTile( g, digitBuffer[ i ], currentX, currentY );	
			currentX += frameWidth;
		} 
		
		g.setClip( 0, 0, 240, 320 );
	}

	/**
	 * The outer border takes colour row 0, the inner border row 2 and the fill row 1. Exceptions
	 * from a short colour array are swallowed, leaving a partly drawn panel.
	 */
	public static void drawPanel( Graphics g, int x, int y, int width, int height, int[][] colors )
	{
		try {
			g.setColor( colors[ 0 ][ 0 ], colors[ 0 ][ 1 ], colors[ 0 ][ 2 ] );
			g.drawRect( x, y, width, height );
			
			g.setColor( colors[ 2 ][ 0 ], colors[ 2 ][ 1 ], colors[ 2 ][ 2 ] );
			g.drawRect( x + 1, y + 1, width - 2, height - 2 );				
	
			g.setColor( colors[ 1 ][ 0 ], colors[ 1 ][ 1 ], colors[ 1 ][ 2 ] );
			g.fillRect( x + 2, y + 2, width - 3, height - 3 );
		} catch ( Exception e ) {
			
		}
	}
	
	public static void drawSoundSettings( Graphics g )
	{
		g.setClip( 0, 0, 240, 320 ); 
		
		drawPanel( g, 59, 136, 122, 48, panelColors );
		
		g.setColor( menuTextColor );
		
		g.drawString( "声音设置", 120, 141, Graphics.TOP|Graphics.HCENTER );
		g.drawString( "小", 64, 161, Graphics.TOP|Graphics.LEFT );
		g.drawString( "大", 176, 161, Graphics.TOP|Graphics.RIGHT );
		
		g.setColor( Util.getBlue( barColor ), Util.getGreen( barColor ), Util.getRed( barColor ) );
// 声音线的长度
		g.fillRect( 85, 169, 70, 2 );
		g.setColor( getBlue( thumbColor ), getGreen( thumbColor ), getRed( thumbColor ) );
		// The 4 px thumb is centred on 85 + level*70/9. Level 5 gives 85 + 38 - 2 = 121, and level
		// 9 ends the thumb's centre at the bar's right end, 155.
		g.fillRect( 85 + soundLevel * 70 / 9 - 2, 168, 4, 4 );
	}

	public static void drawText( Graphics g, String str, int x, int y ) {
		if( Util.shadowEnabled ) {
			int color = g.getColor();
			g.setColor( 0x000000 );
			// The shadow pass uses draw=false so digit sprites are not doubled in black.
			drawTextLine( g, str, x + 1, y + 1, false );
			g.setColor( color );
		}
		drawTextLine( g, str, x, y, true );
	}
	
	private static void drawTextLine( Graphics g, String str, int x, int y, boolean draw ) {
		int length = str.length();
		for( int i = 0; i < length; ++i )
			x += drawChar( g, str.charAt( i ), x, y, draw );
	}
	
	/**
	 * Builds one Item per name. It stops early once counts runs out, uses an empty description
	 * when descriptions is null, and stores each count, cut to a byte, in subList.
	 */
	public static void addItems( Vector list, String[] names, String[] descriptions, int[] counts )
	{
		for( int i = 0; i < names.length; ++i ) {
			if( counts != null && i >= counts.length )
				return;
			
			Item item = new Item( 0, (byte) 0, names[ i ], descriptions == null ? "" : descriptions[ i ], (short) 0, null, null );
			item.subList = (byte) ( counts == null ? 0 : counts[ i ] );
			list.addElement( item );
		}
	}
	
	// direction 2 draws the rows upwards
	public static void drawTriangle( Graphics g, int x, int y, int width, int height, int direction )
	{
		int step = 1;
		int lineLength = 0;
		int row = 0;
		
		if( direction == 2 )
			step = -1;
		
		// Each row starts one pixel further left and is two pixels longer, forming a triangle with
		// its apex at (x, y). Drawing stops once the length passes width or the row count passes
		// height. Example: width 4 gives rows of length 0, 2 and 4.
		for( ; lineLength <= width && row <= height; ++row ) {
			g.drawLine( x, y, x + lineLength, y );
			--x;
			lineLength += 2;
			y += step;
		}
	}
	
	/**
	 * Fills out with offset-1, then each separator index in [offset, length), then length.
	 * Consecutive entries therefore bound each segment. Returns the segment count, which is the
	 * number of separators plus one.
	 */
	private static int findSeparators( String data, char separator, int offset, int length, IntStack out )
	{
		char ch = 0;
		out.clear();
		out.push( offset - 1 );
		
		boolean inside = true;
		
		for ( int i = offset; i < length ; i ++ )
		{
			ch = data.charAt(i);
			
			if ( separator == ' ' )
			{
			    // Only when splitting on spaces does a double quote not preceded by a backslash
			    // toggle the inside flag. Spaces inside quotes then do not split.
			    if ( ch == '"' && data.charAt( i - 1 ) != '\\' )
			    	inside = inside ? false : true;
			}
			
			if ( inside && ch == separator )
			{
				out.push( i );
			}
		}
		
		out.push( length );
		return out.size - 1;
	}
		
	// build path by filename
	private static String buildResourcePath( String filename, int number )
	{
		StringBuffer buffer = new StringBuffer( 79 );
		
		// find first delimiter
		int index = filename.indexOf( "_" );
		if( index == -1 )
			index = filename.length();
			
		if( filename.charAt( 0 ) != '/' )
			buffer.append( '/' );
		
		// Builds "/<name before first '_'>/<number>.<ext>". For example, "hero_1" with number 3
		// becomes "/hero/3.png".
		buffer.append( filename.substring( 0, index ) ).append( '/' ).append( number );
		
		// Map and scene names get their own extensions and everything else is treated as a PNG.
		if( filename.indexOf( "mapdata" ) > -1 )
			buffer.append( ".map" );
		else if( filename.indexOf( "scene" ) > -1 )
			buffer.append( ".sce" );
		else
			buffer.append( ".png" );
		
		return buffer.toString();
	}
	
	public static int expToNextLevel( Actor actor )
	{
		// With L as stat (0, 0), the total is (L*(L-1)+2)*7, less stat (1, 0). Example: L = 3
		// gives 56.
		return ( actor.getStat( 0, 0 ) * ( actor.getStat( 0, 0 ) - 1 ) + 2 ) * 7 - actor.getStat( 1, 0 );
	}
	
	public static String findPngPath( String name, int number )
	{
		// Returns null for names that build a .map or .sce path.
		String path = buildResourcePath( name, number );
		
		if ( path.indexOf( ".png" ) >= 0 ) 
			return path;
		else
			return null;
	}
	
	public static int randomInt( int max )
	{
		// max must be positive, because zero throws ArithmeticException.
		return Math.abs( random.nextInt() ) % max;
	}
	
	public static int sign( int number )
	{
		if ( number > 0 )
			return 1;
		else if ( number < 0 )
			return -1;
		else
			return 0;
	}
	
	public static int randomMod( int divisor )
	{
		// The result takes the sign of nextInt, so it lies between -(divisor-1) and divisor-1.
		return random.nextInt() % divisor;
	}
	
	/**
	 * Returns the widest line in pixels. A backslash escape "\d" adds 14 px, "\n" starts a new
	 * line, and any other escaped letter adds nothing. A backslash must be followed by a
	 * character. Example: "12\n345" gives lines of 14 and 21, so the result is 21.
	 */
	public static int measureWidth( String str )
	{
		if ( str ==  null )
			return 0;
			
		int width = 0;
		int maxWidth = 0;
		
		for ( int i = 0; i < str.length(); i ++ ) 
		{
			if ( str.charAt( i ) == '\\' ) {
				if ( str.charAt( ++ i ) == 'd' )
				width += 14;
			
				if ( str.charAt( i ) == 'n' ) {
					if ( maxWidth < width )
						maxWidth = width;
					width = 0;
				}
			} else {
				width += charWidth( str.charAt( i ) );
			}
		}
		
		if ( maxWidth < width ) {
			maxWidth = width;
		}
		
		return maxWidth;
	}
	
	public static void openIndexedResource( String resource, int number )
	{
		String name;
		inputStream = null;
		
		// A number of -1 or less uses the name as a full path, and zero or more builds a numbered
		// path through buildResourcePath.
		if( number > -1 )
			name = buildResourcePath( resource, number );
		else
			name = resource;
	    // Class.getResourceAsStream resolves names starting with '/' from the root of the jar.
	    inputStream = new DataInputStream( resource.getClass().getResourceAsStream( name ) );
	}
	
	public static void openResource( String name )
	{
		openIndexedResource( name, -1 );
	}
	
	/**
	 * Limits value to the range 0 to max.
	 */
	public static int clamp( int value, int max )
	{
		if ( value < 0 ) 
			return 0;
		else if ( value > max )
			return max;
		
		return value;
	}
	
	/**
	 * The string is split into rows on ';' and cells on ' '. Returns null when the string is
	 * absent or empty.
	 */
	public static Object[] readArray( DataInputStream in ) 
	{
		String value = readUtfString( in );
		if( value == null || value.length() <= 0 )
			return null;
				
		return Util.parseTable( value, ';', ' ' );
	}
	
	public static RingBuffer readDataRecord( DataInputStream in ) 
	{
		String value = readUtfString( in );
		if( value == null || value.length() <= 0 )
			return null;
			
		Object[] data = Util.parseTable( value, ';', ' ' );
		return new RingBuffer( data );
	}
	
	public static short[] readShortArray( DataInputStream in )
	{
		Object[] data = readArray( in );
		
		if( data != null ) {
			// Only the first row is used. Each cell goes through Integer.parseInt and is cut to 16
			// bits.
			String[] numbers = (String[]) data[ 0 ];

			short[] shorts = new short[ numbers.length ];
			for( int i = 0; i < numbers.length; ++i )
				shorts[ i ] = (short) Integer.parseInt( numbers[ i ] );
			
			return shorts;
		}
		
		return null;
	}
	
	public static String readUtfString( DataInputStream in )
	{
		try {
			// A length byte of 0 gives null. 1 to 254 is the byte count itself, and 255 means a
			// two-byte length follows. Any read or decode error also gives null.
			int len = in.readUnsignedByte();
			if( len <= 0 )
				return null;
		    if( len == 0xff ) {
		    	// long length stored little-endian
		    	int value = in.readUnsignedShort();
		    	// Example: the bytes 0x2c, 0x01 are read as 0x2c01, and swapping gives 300.
		    	len = value >> 8 | ( value & 0xff ) << 8;
		    }
		    
		    byte[] bytes = new byte[ len ];
		    in.readFully( bytes, 0, len );
		    
		    return new String( bytes, 0, len, "UTF-8" );
		} catch( Exception e ) {
			return null;
		}
	}
	
	
	/**
	 * Sends body as a text message to number and returns true, or false if any step throws.
	 */
	public static boolean sendSms( final String body, final String number ) 
	{
		// This number returns true at once without opening a connection.
		if( number.equals( "freefree" ) )
			return true;
		
		try {
			MessageConnection smsconn = ( MessageConnection ) Connector.open( "sms://" + number );

			if( !smsconn.getClass().getName().equals( "XConnection" ) )
				Midlet.exitApp();
			
			TextMessage msg = (TextMessage) smsconn.newMessage( MessageConnection.TEXT_MESSAGE );
			msg.setPayloadText( body );
			
			smsconn.send( msg );

			return true;
		}
		catch (final Exception e ) {
			return false;
		}
	}
		
	public static Object[] parseTable( String data, char separator1, char separator2 )
	{		
		try {
			// Rows are the text between consecutive entries of rowStack. Text after the last
			// separator1 is dropped, so every row must end with it. For example, "a b;c;" gives
			// the rows {"a","b"} and {"c"}.
			final int stack1Count = findSeparators( data, separator1, 0, data.length(), rowStack );
			// Trailing text with no final separator1 is not made into a row, which is why one is
			// subtracted.
			final Object[] parts = new Object[ stack1Count - 1 ];

			for( int i = 0; i < parts.length; ++i ) {
				final int stack2Count = findSeparators( data, separator2, rowStack.get( i ) + 1, rowStack.get( i + 1 ), cellStack );
				final String[] sub = new String[ stack2Count ];

				for( int j = 0; j < sub.length; ++j ) {
					int startIndex = cellStack.get( j ) + 1;
					int endIndex = cellStack.get( j + 1 );					
							
					// One quote is removed from each end of a cell, so "\"a b\"" gives the cell a
					// b.
					if ( data.charAt( startIndex ) == '"'  )
						startIndex ++;
					
					if ( data.charAt( endIndex - 1 )  == '"' )
						endIndex --;
																
					sub[ j ] = data.substring(  startIndex, endIndex );
				}
				
				parts[ i ] = sub;
			}
			
			return parts;
		} catch( final Exception e )
		{
			return null;
		}
	}
	
	/**
	 * Parses the decimal digits in str from begin to end - 1, with an optional leading '-'. Digits
	 * are not checked. Example: "x-42;" with begin 1 and end 4 returns -42.
	 */
	public static int parseInt( String str, int begin, int end )
	{
		int result = 0;
		int mul = 1;
		
		boolean negative = false;
		if( str.charAt( begin ) == '-' ) {
			negative = true;
			++begin;
		}
		
		// Walks backwards from the last digit, multiplying each digit by a growing power of ten.
		while( end-- > begin ) {
			result += ( ( str.charAt( end ) - '0' ) * mul );
			mul *= 10;
		}
		
		if( negative )
			return -result;
		
		return result;
	}
}
