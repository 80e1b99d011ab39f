package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BoardCanvas extends GameScreen {
	/**
	 * Allows display of a game board by limiting interaction to the Board 
	 * instance through the Controller instance, and causing redrawing whenever
	 * such a change is made by repainting the board through the game controller.
	 */
	private int boardX,boardY, squareWidth, squareHeight;
	public int borderWidth = 0;

	/**
	 * Fills available display with the center of a chess board.
	 * @param d
	 * @param fullScreen
	 * @param c controller of game board
	 */
	public BoardCanvas(Display d, boolean fullScreen,Game c){
		super(d, fullScreen);
		super.setController(c);
		// Square size comes from the smaller canvas side divided by 8, snapped to 19, 14, 9 or 8.
		// For example, a 176-pixel side gives 22, which becomes 19.
		int smaller = getCanvasWidth();
		if(getCanvasHeight()<smaller) smaller = getCanvasHeight();
		smaller /=8;
		
		// set dimensions based on screen size
		if(smaller>=19){
			squareWidth =19;
			squareHeight=19;
		}else if(smaller>=14){
			squareWidth =14;
			squareHeight=14;
		}else if(smaller>=9){
			squareWidth =9;
			squareHeight=9;
		}else{
			squareWidth=8;
			squareHeight=8;
		}
	}

	/**
	 * Paints the captured-piece bar when a move was completed and it is the
	 * player's turn, otherwise paints the board.
	 * @param g graphics context provided
	 */
	public void paint(Graphics g){
		// After a completed move, only the captured bar is painted, and only on the player's turn.
		// Otherwise nothing is painted here.
		if(((ChessGame)controller.getOpponent()).wasMoveCompleted()){
			if(((ChessGame)controller.getOpponent()).getTurn()==
											((HumanGame)getController()).getPlayerColor())
				paintCaptured(g);
		}else	paintBoard(g);
	}
	
	private void paintCaptured(Graphics g) {
		// The bar is one square high, plus 5 px of padding above and below.
		Image bar = Image.createImage(getCanvasWidth(), squareHeight+10);
		Graphics barG = bar.getGraphics();
		byte[] captured = ((ChessGame)controller.getOpponent()).getSequence(
			((HumanGame)controller).getPlayerColor());
		Image ret = null;
		// This local boardX centers four squares and shadows the field used by the board painting.
		int boardX = (getCanvasWidth() - (squareWidth*4))/2;
		barG.setColor(0xffffff);
		barG.fillRect(0,0,getCanvasWidth(),squareHeight+10);
		for(int i=0;i<captured.length;i++){
			ret = (Image)getBoard().getCell(captured[i],127);
			barG.drawImage(ret, 
					boardX + squareWidth*i+0, 0+5, Graphics.TOP | Graphics.LEFT);
		}
		drawSquareFrame(((ChessGame)controller.getOpponent()).getFrameIndex(),
				((ChessGame)controller.getOpponent()).getFrameIndex()*squareWidth+boardX,
				5, barG);
		g.drawImage(bar,0,(getCanvasHeight()-ret.getHeight()+4)/2,0);
		drawBarBackground(g);
		if(super.highlighted)
			drawBar(g);
	}
	/**
	 * Uses Board instance to draw the center of its board, or tiling the
	 * appearance of a frame provided
	 * @param g graphics context to draw upon
	 */
	public void paintBoard(Graphics g){
		int boardWidth = squareWidth*8;
		int boardHeight = squareHeight*8;
		// Cell -3 is the frame tile, and its height sets the border width.
		Image frame = (Image)getBoard().getCell(-3,0);
		if(frame!=null){
			borderWidth = frame.getHeight();
		}
		// 6 px of extra width is reserved horizontally. Both offsets are clamped to 0 on screens
		// smaller than the board.
		boardX = (getCanvasWidth() - (boardWidth+borderWidth*2+6))/2;
		boardY = (getCanvasHeight()-(boardHeight+borderWidth*2))/2;
		if(boardX<0) boardX=0;
		if(boardY<0) boardY=0;
		
		g.setColor(0xffffff);
		g.fillRect(0,0,getWidth(),getHeight());
		
		// The frame is tiled before the squares so that the squares draw over it.
		tileBackground(g, boardWidth,boardHeight);
		
		byte[] cursor = ((HumanGame)controller).getCursor();
		byte[] selected = ((HumanGame)controller).getSelectedSquare();
		byte[][] lastMove = ((ChessGame)controller.getOpponent()).
							getLastMove();
		byte target=0;
		try {
			if(selected!=null)
				target = ((Board)controller.getOpponent()).
					getPiece(selected[0],selected[1]);
		} catch (IllegalMoveException e) {}
		
		// Color 127 is drawn with row 7 at the top. The other color sees the board mirrored.
		if(((HumanGame)controller).getPlayerColor()==127)
			paintNormal(g, cursor, selected, lastMove,target);
		else
			paintFlipped(g, cursor, selected, lastMove,target);
		
		super.drawMessage(g, 
				0x990000, 0xffffff, 0x333333, 
				getWidth()-6, getHeight(), 8);
		drawBarBackground(g);
		if(!((HumanGame)controller).isReplaying() && super.highlighted)
			drawBar(g);
	}

	private void tileBackground(Graphics g, int boardWidth, int boardHeight) {
		Image frame = (Image)getBoard().getCell(-3,0);
		if(frame!=null){
			// Starting at minus one tile puts the first tile at offset 0. Each pass draws one tile
			// on each of the four edges until the offset passes the board height.
			int i = -1*frame.getHeight();
			do{
				i+=frame.getHeight();
				g.drawImage(frame,
						i+boardX,
						boardY, 
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(frame,
						boardX,
						i+boardY, 
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(frame,
						i+boardX,
						boardWidth+frame.getHeight()+boardY,
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(frame,
						boardHeight+frame.getWidth()+boardX, 
						i+boardY, 
						Graphics.TOP | Graphics.LEFT);
			}while(i<=boardHeight);
		}
	}

	public void paintPiece(Graphics g, byte row, byte col, boolean unflipped, boolean flagOutline){
		try{
			int x,y;	// coordinates to draw stuff at
			if(unflipped){
				// Unflipped draws row 7 at the top and col 0 at the left. Flipped mirrors both
				// axes.
				x = squareWidth*col;
				y = squareHeight*(7-row);
			}else{
				x = squareWidth*(7-col);
				y = squareHeight*(row);
			}
			byte color = ((Board)
					controller.getOpponent()).getSquareColor(row,col);
			byte piece;
			if(((Board)
					controller.getOpponent()).getPiece(row,col)!=0){
				piece = ((Board)
						controller.getOpponent()).getPiece(row,col);
				g.drawImage((Image)getBoard().
						getCell(piece,color),
					x+boardX+borderWidth, 
					y+boardY+borderWidth, 
					Graphics.TOP | Graphics.LEFT);
			}else{
				// Empty squares use cell -2 when their colour is 127, and cell -1 otherwise.
				if(color==127)
					g.drawImage((Image)getBoard().
							getCell(-2,0),
						x+boardX+borderWidth, 
						y+boardY+borderWidth, 
						Graphics.TOP | Graphics.LEFT);
				else
					g.drawImage((Image)getBoard().
							getCell(-1,0),
						x+boardX+borderWidth, 
						y+boardY+borderWidth, 
						Graphics.TOP | Graphics.LEFT);
			}
			if(flagOutline){
				if(unflipped)
					outlineSquare(g,row,col,false);
				else
					outlineSquareFlipped(g,row,col,false);
			}
		}catch(IllegalMoveException e){e.printStackTrace();}
	}

	public void paintNormal(
			Graphics g, byte[] cursor, byte[] selected, byte[][] lastMove, byte targetColor) {
		for(byte row=7;row>=0;row--)
			for(byte col=0;col<8;col++)
				paintPiece(g, row, col, true,false);
	
		if(!((HumanGame)controller).isReplaying()){
			// paint the selected square
			if(selected!=null && targetColor!=0)
				outlineSquare(g, selected[0],selected[1], false);
			// The cursor gets a solid outline too. The opponent's last move is outlined dotted.
			outlineSquare(g, cursor[0],cursor[1], false);
			outlineSquare(g, lastMove[0][0],lastMove[0][1], true);
		}
	}

	public void paintFlipped(Graphics g, byte[] cursor, byte[] selected, byte[][] lastMove, byte targetColor) {
		for(byte row=7;row>=0;row--)
			for(byte col=0;col<8;col++)
					paintPiece(g, row, col, false,false);

		if(!((HumanGame)controller).isReplaying()){
			// paint the selected square
			if(selected!=null && targetColor!=0)
				outlineSquareFlipped(g, selected[0],selected[1], false);
			outlineSquareFlipped(g, cursor[0],cursor[1], false);
			outlineSquareFlipped(g, lastMove[0][0],lastMove[0][1], true);
		}
	}
	
	public void outlineSquareFlipped(Graphics g,int row,int col,boolean last){
		if(last){
			g.setStrokeStyle(Graphics.DOTTED);
		}else{
			g.setStrokeStyle(Graphics.SOLID);
		}
		int x,y;
		x = (squareWidth*(7-col));
		y = (squareHeight*row);
		g.setColor(0);
		g.drawRect(x+boardX+borderWidth, y+boardY+borderWidth, squareWidth-1, squareHeight-1);
	}
	
	public void outlineSquare(Graphics g,int row,int col,boolean last){
		if(last){
			g.setStrokeStyle(Graphics.DOTTED);
		}else{
			g.setStrokeStyle(Graphics.SOLID);
		}
		int x,y;
		x = (squareWidth*(col));
		y = (squareHeight*(7-row));
		g.setColor(0);
		g.drawRect(x+boardX+borderWidth, y+boardY+borderWidth, squareWidth-1, squareHeight-1);
	}
	
	/**
	 * Handles key events for modifying selected piece and requesting 
	 * confirmation via the Opponent instance, which owns the game data.
	 * Flips cursor orientation depending on the player's color.
	 * @param k key to be processed
	 */
	public void keyPressed(int k) {
		// Keys act as game actions during replay or after a completed move. Otherwise they move
		// the cursor in the player's orientation.
		if(((ChessGame)controller.getOpponent()).wasMoveCompleted()
			|| ((HumanGame)controller).isReplaying())
				handleGameAction(k);
		else{
			if(((HumanGame)controller).getPlayerColor()==127)
				handleCursorKey(k,true);
			else
				handleCursorKey(k,false);
		}
	}
	
	private void handleGameAction(int k) {
		super.message = null;
		switch (getGameAction(k)){
			case Canvas.UP:
				if(((HumanGame)controller).isReplaying())
					((HumanGame)controller).jumpToStart();
				break;
			case Canvas.LEFT:
				if(((HumanGame)controller).isReplaying())
					((HumanGame)controller).stepBack();
				else	// browse Opponent's change history
					((ChessGame)controller.getOpponent()).previousValue(
							((HumanGame)controller).getTurn());
					break;
			case Canvas.RIGHT:
				if(((HumanGame)controller).isReplaying())
					((HumanGame)controller).stepForward();
				else	// browse Opponent's change history
					((ChessGame)controller.getOpponent()).nextValue(
							((HumanGame)controller).getTurn());
				break;
			case Canvas.DOWN:
				if(((HumanGame)controller).isReplaying())
					((HumanGame)controller).jumpToEnd();
				break;
			case Canvas.FIRE:
				if(!((HumanGame)controller).isReplaying())
					((HumanGame)controller).
						requestMove();
				break;
			case Canvas.GAME_A: case Canvas.GAME_B:
				showGameMenu();	break;
		}
		repaintBoard();
	}

	private void handleCursorKey(int k,boolean unflipped) {
		byte[] cursor = ((HumanGame)controller).getCursor();
		byte dX = cursor[0];
		byte dY = cursor[1];
		int dir = 1;
		if(!unflipped) dir = -1;
		
		// While a message is shown, the next cursor send repaints the whole board instead of just
		// the move region.
		boolean fire = super.message!=null;
		
		switch (getGameAction(k)){
			case Canvas.UP:
				dX = (byte)(cursor[0] + 1*dir);
				dY = cursor[1];
				super.message = null;
				break;
			case Canvas.LEFT:
				dX = cursor[0];
				dY = (byte)(cursor[1] - 1*dir);
				super.message = null;
				break;
			case Canvas.RIGHT:
				dX = cursor[0];
				dY = (byte)(cursor[1] + 1*dir);
				super.message = null;
				break;
			case Canvas.DOWN:
				dX = (byte)(cursor[0] - 1*dir);
				dY = cursor[1];
				super.message = null;
				break;
			case Canvas.FIRE:
				fire = true;
				((HumanGame)controller).requestMove();
				break;
			case Canvas.GAME_A: case Canvas.GAME_B:
				showGameMenu();	break;
		}
		// An off-board target wraps to the opposite edge instead of being dropped.
		if(((Board)controller.getOpponent()).isLegalSquare(dX,dY))
			((HumanGame)controller).moveCursor(
					dX,dY,cursor[0],cursor[1], !fire);
		else
			moveCursorWrap(dX,dY,cursor[0],cursor[1], fire);
		System.gc();
	}

	private void moveCursorWrap(byte dX,byte dY,byte sX,byte sY,boolean f) {
		// If the row is legal, the column is out of range and wraps to getGrid().length-1 or 0.
		// Otherwise the row wraps, using getGrid()[0].length-1.
		if(((Board)controller.getOpponent()).isLegalSquare(dX,(byte)0))
			if(dY<0)
				dY = (byte)(
						((Board)controller.getOpponent()).getGrid().length-1);
			else
				dY = 0;
		else
			if(dX<0)
				dX = (byte)(((Board)controller.getOpponent()).
						getGrid()[0].length-1);
			else
				dX = 0;
		((HumanGame)controller).moveCursor(dX,dY,sX,sY, !f);
	}
	
	public String statusText(byte signal) {
		String msg = null;
		((HumanGame)controller).setDrawOffered(false);
		switch(signal){
			case -10:
				((HumanGame)controller).setDrawOffered(true);
				msg = "Draw offered: Use menu to accept";
			break;
			case 107:
				msg = "Draw offered: Make move";
			break;
			case 2:	msg = "INVALID";
			break;
			case 3:	msg = "Check mate";
			break;
			case 101:
				msg = "Check";
			break;
		}
		return msg;
	}
	
	/**
	 * Calculates the size and location of a rectangle to be drawn to highlight
	 * the area of movement from source to destination markers provided.
	 * @param x1		source row
	 * @param y1		source column
	 * @param x2		destination row
	 * @param y2		destination column
	 * @param unflipped	true for the layout drawn by paintNormal
	 */
	public int[] barRegion(byte x1, byte y1,byte x2, byte y2, boolean unflipped){
		// This returns {x, y, width, height} covering both squares. For example, with 14-px
		// squares, moving from (1,2) to (3,2) gives a height of 3*14=42 and a width of 14.
		int result[] = new int[4];
		int w,h,x,y,destX,destY;
		if(unflipped){
			x = y1*squareWidth+boardX+borderWidth;
			y = (7-x1)*squareHeight+boardY+borderWidth;
			destX = y2*squareWidth+boardX+borderWidth;
			destY = (7-x2)*squareHeight+boardY+borderWidth;
		}else{
			x = (7-y1)*squareWidth+boardX+borderWidth;
			y = x1*squareHeight+boardY+borderWidth;
			destX = (7-y2)*squareWidth+boardX+borderWidth;
			destY = x2*squareHeight+boardY+borderWidth;
		}
		h = (Math.abs(x1-x2)+1)*squareWidth;
		w = (Math.abs(y1-y2)+1)*squareHeight;
		if(x<destX){
			result[0]= x;
			result[2] = w;
		}else{
			result[0]= destX;
			result[2] = w;
		}
		if(y<destY){
			result[1]= y;
			result[3] = h;
		}else{
			result[1]= destY;
			result[3] = h;
		}
		return result;
	}
	
	/**
	 * Three nested rectangles are drawn, black, white, black, from 0 to 2 px outside the square.
	 */
	public void drawSquareFrame(int type, int x, int y, Graphics g){
		g.setColor(0x000000);
		g.drawRect(				x,			y, squareWidth, squareHeight);
		g.setColor(0xffffff);
		g.drawRect(			x-1,		y-1, squareWidth+2, squareHeight+2);
		g.setColor(0x000000);
		g.drawRect(			x-2,		y-2, squareWidth+4, squareHeight+4);
	}
	
	/**	@return the squareHeight */
	public int getSquareHeight() {return squareHeight;	}
	/**	@return the squareWidth */
	public int getSquareWidth() {return squareWidth;	}
	
}
