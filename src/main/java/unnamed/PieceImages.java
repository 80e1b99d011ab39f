/*
 * Cuts square tiles out of two sprite sheets, a blue one and a yellow one, and hands them out by
 * piece type and colour value for drawing a chess board. The constructor loads every tile at once
 * through loadSprites, which first lets tileOffset choose the sheet row for the tile size and then
 * crops each column with cropSprite. The shared offset field carries that row from tileOffset into
 * every crop, so the order of crops matters. clear drops all tiles again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Implements GameBoard to provide image tiles for the display of a chess game */
public class PieceImages implements GameBoard{ 
	// vertical offset into the sprite sheets
	private int offset=0;
	private Image
		scaledTile=null, // options for drawing empty board area depending on board size
		defaultTile,
		// sprites cut from the blue and yellow sheets
		blueSprite12, blueSprite0, blueSprite1, blueSprite4, 
					blueSprite2, blueSprite3, blueSprite5, 
					blueSprite6, blueSprite7, blueSprite10, 
					blueSprite8, blueSprite9, blueSprite11, 
		yellowSprite0, yellowSprite1, yellowSprite4, 
					yellowSprite2, yellowSprite3, yellowSprite5, 
					yellowSprite6, yellowSprite7, yellowSprite10, 
					yellowSprite8, yellowSprite9, yellowSprite11;

	/**
	 * Edge length in pixels of each normal tile, and also the horizontal step between sprite
	 * columns in a sheet.
	 */
	private int tileSize;

	public PieceImages(int tileSize, int size){
		this.tileSize = tileSize;
		loadSprites();
	}
	
	/** 
	 * Implements of GameBoard
	 * @param row	type for piece to get
	 * @param col	0 for tiles, or player color value
	 */
	public Object getCell(int row,int col){
		// Column value 127 selects a blue sprite and, in most cases, any other value a yellow one;
		// row -3 gives the border tile, -2 and -1 the empty square tiles, and a row with no case
		// gives null.
		switch(row){
			case -3: return scaledTile;
			case -2: return blueSprite12;
			case -1: break;
			case 1:
				if(col==127) return blueSprite5;
				if(col==1) return yellowSprite5;
			case 14:
				if(col==127) return blueSprite6;
				else return yellowSprite6;
			case 2:
				if(col==127) return blueSprite4;
				else return yellowSprite4;
			case 3:
				if(col==127) return blueSprite2;
				else return yellowSprite2;
			case 4:
				if(col==127) return blueSprite3;
				else return yellowSprite3;
			case 5:
				if(col==127) return blueSprite1;
				else return yellowSprite1;
			case 6:
				if(col==127) return blueSprite0;
				else return yellowSprite0;
			case 9:
				if(col==127) return blueSprite11;
				if(col==1) return yellowSprite11;
				break;
			case 10:
				if(col==127) return blueSprite10;
				else return yellowSprite10;
			case 11:
				if(col==127) return blueSprite8;
				else return yellowSprite8;
			case 12:
				if(col==127) return blueSprite9;
				else return yellowSprite9;
			case 13:
				if(col==127) return blueSprite7;
				else return yellowSprite7;
			default:
				return null;
		}
		// Reached by row -1, and by row 9 when col is neither 127 nor 1.
		return defaultTile;
	}

	private Image cropSprite(int spriteNum,Image source, int resize){ // adjust, crop to fit size
		Image temp;
		// A nonzero resize makes a smaller square and moves offset down by the difference before
		// drawing: with tile size 14 and resize 4 the row read shifts from 19 to 29. The change
		// stays in the field, so any crop made after it would read the shifted row.
		if(resize!=0){
			temp = Image.createImage(resize, resize);
			offset+=tileSize-resize;
		}else
			temp = Image.createImage(tileSize, tileSize);
		// Drawing the sheet shifted left by spriteNum tiles and up by offset puts that one cell at
		// the top-left of the new image and clips the rest; spriteNum 3 at tile size 19 copies
		// sheet x 57 to 75.
		temp.getGraphics().drawImage(
				source,
				-spriteNum*tileSize,
				-offset,
				Graphics.TOP | Graphics.LEFT);
		return temp;
	}

	private void loadSprites() {
		Image source1=null, source2=null;
		// ret is the edge of the border tile, or 0 when none is cut.
		int ret = tileOffset(tileSize);
		try{
			source1 = Image.createImage("/chess_blue.png");
			source2 = Image.createImage("/chess_yellow.png");
			int i=0;
			blueSprite0 = cropSprite(i++, source1,0);
			blueSprite1 = cropSprite(i++, source1,0);
			blueSprite2 = cropSprite(i++, source1,0);
			blueSprite3 = cropSprite(i++, source1,0);
			blueSprite4 = cropSprite(i++, source1,0);
			blueSprite5 = cropSprite(i++, source1,0);
			blueSprite6 = cropSprite(i++, source1,0);
			blueSprite7 = cropSprite(i++, source1,0);
			blueSprite8 = cropSprite(i++, source1,0);
			blueSprite9 = cropSprite(i++, source1,0);
			blueSprite10 = cropSprite(i++, source1,0);
			blueSprite11 = cropSprite(i++, source1,0);
			blueSprite12 = cropSprite(i++, source1,0);
			// The yellow sheet restarts at column 0; its column 12 becomes defaultTile, leaving i
			// at 13, the blue column cut for scaledTile.
			i=0;
			yellowSprite0 = cropSprite(i++, source2,0);
			yellowSprite1 = cropSprite(i++, source2,0);
			yellowSprite2 = cropSprite(i++, source2,0);
			yellowSprite3 = cropSprite(i++, source2,0);
			yellowSprite4 = cropSprite(i++, source2,0);
			yellowSprite5 = cropSprite(i++, source2,0);
			yellowSprite6 = cropSprite(i++, source2,0);
			yellowSprite7 = cropSprite(i++, source2,0);
			yellowSprite8 = cropSprite(i++, source2,0);
			yellowSprite9 = cropSprite(i++, source2,0);
			yellowSprite10 = cropSprite(i++, source2,0);
			yellowSprite11 = cropSprite(i++, source2,0);
			defaultTile = cropSprite(i++, source2,0);
			if(ret!=0){
				scaledTile = cropSprite(i++, source1, ret);
			}
		}catch(Exception e){}
		source1 = null;
		source2 = null;
	}
	
	private int tileOffset(int size) {
		// Sizes 9, 14 and 19 each get their own sheet row and border edge; any other size, such as
		// 8, reads row 42 and returns 0, so scaledTile stays null and getCell(-3, …) returns null.
		if(size==9){
			offset=33;
			return 4;
		}else if(size==14){
			offset=19;
			return 4;
		}else if(size==19){
			offset=0;
			return 8;
		}else
			offset=42;
		return 0;
	}
	
	public void clear() {
		// Afterwards every getCell call returns null.
		scaledTile = null;
		defaultTile = null;
		blueSprite12 = null;
		blueSprite0 = null;
		blueSprite1 = null;
		blueSprite4 = null;
		blueSprite2 = null;
		blueSprite3 = null;
		blueSprite5 = null;
		blueSprite6 = null;
		blueSprite7 = null;
		blueSprite10 = null;
		blueSprite8 = null;
		blueSprite9 = null;
		blueSprite11 = null;
		yellowSprite0 = null;
		yellowSprite1 = null;
		yellowSprite4 = null;
		yellowSprite2 = null;
		yellowSprite3 = null;
		yellowSprite5 = null;
		yellowSprite6 = null;
		yellowSprite7 = null;
		yellowSprite10 = null;
		yellowSprite8 = null;
		yellowSprite9 = null;
		yellowSprite11 = null;
		System.gc();
	}
}
