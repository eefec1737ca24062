/*
 * A scrollable square grid view for a noughts-and-crosses style game. It draws the grid lines, X/O
 * bitmaps taken from an int matrix, a highlighted last-move cell and an animated win line. A
 * touch-down stores the pixel position; the following click turns it into a cell and passes it to
 * the game page's canIMove, but only while touch input is enabled. The board's pixel size is row
 * count times cell size. setGame must be called before any mark is drawn or clicked, because those
 * paths read the game page's fields.
 */
package com.alvotra.classlife.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.PlayingTTTGamePage;
import com.alvotra.classlife.util.HLog;

import java.util.Timer;
import java.util.TimerTask;

public class BoardViewNew extends View implements View.OnTouchListener, View.OnClickListener {
	private static final String TAG = BoardViewNew.class.getSimpleName();

	private PlayingTTTGamePage game;

	public BoardViewNew(Context context) {
		super(context);
		this.init();
	}

	public BoardViewNew(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	public BoardViewNew(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.init();
	}

	@SuppressLint("NewApi")
	public BoardViewNew(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.init();
	}

	// variables ------------------------------------------------------------------------------------------------------
	public float mLastXPos = -1;
	/**
	 * Pixel coordinates of the latest ACTION_DOWN, read by onClick. While they are still -1,
	 * truncating division maps them to cell (0,0).
	 */
	public float mLastYPos = -1;
	//Point last move on x,y
	public Point mLastPos;
	// cell size
	private int mCellSize;
	// count cell along row / column
	private int mRowCollCount;
	//start pos of the win line
	int mLeft, mTop;
	//current end pos of the win line, moved step by step towards endX,endY
	int mRight, mBottom;
	//direction to draw (x ->, x <-)(y up, y down)
	int dX =0 , dY = 0;
	//end pos to draw
	int endX, endY;
	/**
	 * Defaults give 50x50 cells of 50px, a 2500px board. initIcons runs after mCellSize is set
	 * because it scales the icons to that size.
	 */
	@SuppressLint("ClickableViewAccessibility")
	// init value
	private void init() {
		mCellSize = 50;
		mRowCollCount = 50;
		// 0 means an empty cell and a positive value is the gamer order id placed by gotoPoint;
		// the matrix is indexed [x][y] by cell.
		int[][] data = new int[mRowCollCount][mRowCollCount];
		mData = data;
		// background
		linesPaint = new Paint();
		linesPaint.setAntiAlias(true);
		linesPaint.setColor(getResources().getColor(R.color.cell_gray_line_color));
		linesPaint.setStrokeWidth(1.5f);
		//line win anim
		winLinePaint = new Paint();
		winLinePaint.setAntiAlias(true);
		winLinePaint.setColor(getResources().getColor(R.color.red_win_line));
		winLinePaint.setStrokeWidth(5f);

		//bmp
		this.initIcons();
		setOnClickListener(this);
		setOnTouchListener(this);
	}
	
	public void setGame(PlayingTTTGamePage game){
		this.game = game;
	}
	
	// variables ------------------------------------------------------------------------------------------------------
	private Paint linesPaint;
	private Bitmap mXIcon;
	private Bitmap mOIcon;
	private int[][] mData;

	/**
	 * The icons are decoded fresh on every call, then scaled so the X icon's larger side becomes
	 * cellSize-6. For example, cell 50 and a 100px icon give scale 0.44, so 44px; the O icon gets
	 * the same factor.
	 */
	private void initIcons() {
		mXIcon = BitmapFactory.decodeResource(getResources(), R.drawable.x);;
		mOIcon = BitmapFactory.decodeResource(getResources(), R.drawable.o);
		int maxSize = mCellSize - 6;
		float scaleF = (maxSize * 1f) / (getXOSize() * 1f);
		if (scaleF != 1f && scaleF > 0) {
			mXIcon = getScaleBitmap(mXIcon, scaleF);
			mOIcon = getScaleBitmap(mOIcon, scaleF);
		}
	}

	private Bitmap getScaleBitmap(Bitmap bitmap, float sFactor) {
		if (sFactor == 1f || sFactor <= 0 || bitmap == null)
			return bitmap;
		// Truncates toward zero but never below 1px, since createScaledBitmap needs positive
		// sizes.
		int scaledW = Math.max(1, (int) (bitmap.getWidth() * sFactor));
		int scaledH = Math.max(1, (int) (bitmap.getHeight() * sFactor));
		return Bitmap.createScaledBitmap(bitmap, scaledW, scaledH, true);
	}

	// Override ------------------------------------------------------------------------------------------------------

	// the view always takes the full board size
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's measure specs are overridden, so the view is always exactly board-size
		// square and relies on its scroll containers to show the overflow.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getBoardSize(), getBoardSize());
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the down position is recorded. Returning false leaves the event to the normal
		// handling, which later fires onClick.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.mLastXPos = event.getX();
			this.mLastYPos = event.getY();
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		HLog.i(TAG, "onClick isTouchInput:"+isTouchInput());
		if(!isTouchInput())
			Toast.makeText(getContext(), game.getString(R.string.wait_turn_opponent), Toast.LENGTH_SHORT).show();
		else{
			// For example, a down at (130,75) with 50px cells maps to cell (2,1). The game page
			// decides whether the move is allowed.
			Point P = convertPositionToPoint(mLastXPos, mLastYPos);
			HLog.i(TAG, "position: "+ mLastXPos+","+ mLastYPos);
			HLog.i(TAG, P.toString());
			game.canIMove(P);
		}
	}

	// onDraw
	@Override
	protected void onDraw(Canvas canvas) {
		// Paint order matters: grid first, then the last-move highlight, then the marks over it,
		// and the win line on top.
		super.onDraw(canvas);
		//Draw bg
		this.drawBoard(canvas);
		//Draw last move point
		paintLastMoveCell(canvas);
		//Draw O/X
		this.drawXOPosition(canvas);
		//draw line win
		this.drawLineWin(canvas);
	}

	// Drawing ------------------------------------------------------------------------------------------------------
	// Draw lines for board
	private void drawBoard(Canvas canvas) {
		// Lines are drawn at 0 to (n-1)*cellSize, so the far right and bottom edges get no line.
		for (int i = 0; i < this.mRowCollCount; i++) {
			canvas.drawLine(mCellSize * i, 0, mCellSize * i, getBoardSize(), linesPaint);
			canvas.drawLine(0, mCellSize * i, getBoardSize(), mCellSize * i, linesPaint);
		}
	}

	// Draw Icon X/O at point on the View
	private void drawXOPosition(Canvas canvas) {
		// mData.length is used for both loops, which relies on the matrix being square as
		// setBoardSize builds it.
		for (int i = 0; i < mData.length; i++) {
			for (int j = 0; j < mData.length; j++) {
				if (mData[i][j] > 0) {
					drawPoint(canvas, new Point(i, j), mData[i][j]);
				}
			}
		}
	}

	private Point winStartPoint = null, winEndPoint = null;
	private Paint winLinePaint;
	/**
	 * Draw line when some one won
	 * @param canvas
	 */
	protected void drawLineWin(Canvas canvas) {
		HLog.i(TAG, "winStartPoint:"+winStartPoint+" winEndPoint:"+winEndPoint);
		// Both points are null until the first animation tick of startDrawWinLine posts them.
		if(winStartPoint != null && winEndPoint != null){
			// Blue when iWin is true with xOrO 1, or iWin is false with xOrO 0; every other
			// combination is red.
			if((iWin && game.xOrO == 1) || (!iWin && game.xOrO == 0))
				winLinePaint.setColor(getResources().getColor(R.color.blue_win_line));
			else
				winLinePaint.setColor(getResources().getColor(R.color.red_win_line));
			canvas.drawLine(winStartPoint.x, winStartPoint.y, 
					winEndPoint.x, winEndPoint.y,
					winLinePaint);
		}
	}

	/**
	 * Set by the caller before the win line animates; it is read on every draw.
	 */
	public boolean iWin = false;
	/**
	 * create values to draw line on board from user clicks to anounce won
	 * @param p1
	 * @param p2
	 */
	public void startDrawWinLine(Point p1, Point p2){
		// Takes cell indices, converts them to top-left pixels, orders them left to right, moves
		// the ends to cell centres, then animates the line from start toward end.
		Point startPos = convertPointToPosition(p1);
		Point endPos = convertPointToPosition(p2);
		//p1 left, p2 right
		if(startPos.x > endPos.x){
			HLog.i(TAG, "SWAP startPos and endPos ...");
			// Swaps in place the two local Points just created, so the caller's p1 and p2 are
			// untouched.
			swapPoint(startPos, endPos);
		}
		HLog.i(TAG, "after swap: p1 -> p2 <=> "+startPos.toString()+"->"+endPos.toString());
		//repoint
		HLog.i(TAG, "p1 -> p2 <=> " + startPos.toString()+ "->"+ endPos.toString());
		// Same column, so the line is vertical. For example, cells (3,1) to (3,5) with 50px cells
		// become (175,75) to (175,275).
		if(startPos.x == endPos.x){
			// Draw vertical
			startPos.x += mCellSize/2;
			endPos.x += mCellSize/2;
			if(startPos.y > endPos.y){
				startPos.y += mCellSize/2;
			}else{
				startPos.y += mCellSize/2;
				endPos.y += mCellSize/2;
			}
		}else if(startPos.y == endPos.y){
			// Draw horizontal
			startPos.y += mCellSize/2;
			endPos.y += mCellSize/2;
			if(startPos.x > endPos.x){
				startPos.x += mCellSize;
			}else{
				startPos.x += mCellSize/2;
				endPos.x += mCellSize/2;
			}
		}else{
			// Draw diagonal
			if(startPos.y < endPos.y){
				HLog.i(TAG, "Draw main diagonal");
				startPos.y += mCellSize/2;
				startPos.x += mCellSize/2;
				endPos.y += mCellSize/2;
				endPos.x += mCellSize/2;
			}else{
				HLog.i(TAG, "Draw sub diagonal");
				startPos.y += mCellSize/2;
				startPos.x += mCellSize/2;
				endPos.x += mCellSize/2;
				endPos.y += mCellSize/2;
			}
		}
		Log.i(TAG, "p1 -> p2 <=> "+startPos.toString()+"->"+endPos.toString());
		mLeft = startPos.x;
		mTop = startPos.y;
		mRight = endPos.x;
		mBottom = endPos.y;
		dX = 0; dY = 0;//init
		endX = endPos.x;
		endY = endPos.y;
		if(endPos.x - startPos.x > 0){
			dX = 1;
			endX = endPos.x;
		}else if(endPos.x - startPos.x < 0){
			dX = -1;
			endX = startPos.x;
			mLeft = endPos.x;
		}
		if(endPos.y - startPos.y > 0){
			dY = 1;
			endY = endPos.y;
		}else if(endPos.y - startPos.y < 0){
			dY = -1;
			endY = endPos.y;
		}
		// The line starts with zero length at (mLeft,mTop), and each tick grows its moving end by
		// one pixel per axis.
		mRight = mLeft;
		mBottom = mTop;
		HLog.i(TAG, "mRight:"+mRight+" mBottom:"+mBottom+" dx:"+dX+" dy:"+dY+" endX:"+endX+" endY:"+endY);
		// The Timer runs on a background thread, so the new points and invalidate are posted to
		// the UI thread through the game page.
		final Timer t = new Timer();
		t.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// Stops only when both coordinates have reached the end. A horizontal line has
				// dY=0, so only mRight has to reach endX.
				if(mRight == endX && mBottom == endY){//line reached its end
					cancel();
					t.cancel();
					t.purge();
				}else{
					if(dX > 0 && mRight <= endX || dX < 0 && mRight >= endX)
						mRight += dX;
					if(dY > 0 && mBottom <= endY || dY < 0 && mBottom >= endY)
						mBottom += dY;
					HLog.i(TAG, "mRight:"+mRight+" mBottom:"+mBottom+" dx:"+dX+" dy:"+dY+" endX:"+endX+" endY:"+endY);
					game.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							winStartPoint = new Point(mLeft, mTop);
							winEndPoint = new Point(mRight, mBottom);
							invalidate();
						}
					});
				}
			}
		}, 1, 10);
	}
	
	// Drawing X or O when click at point on screen
	protected boolean drawPoint(Canvas canvas, Point point, int gamerId) {
		// The offset centres the icon in its cell: cell 50 and icon 44 give offset 3. The gamerId
		// and xOrO pair picks X or O; any other id draws nothing, but the method still returns
		// true.
		Point finalPoint = convertPointToPosition(point);
		float offset = (mCellSize - getXOSize()) / 2f;
		if ((gamerId == 1 && game.xOrO == 1)
		||	 (gamerId == 2 && game.xOrO == 0)) {
			canvas.drawBitmap(mXIcon, finalPoint.x + offset, finalPoint.y + offset, null);
		} else if ((gamerId == 1 && game.xOrO == 0)
			||	   (gamerId == 2 && game.xOrO == 1)) {
			canvas.drawBitmap(mOIcon, finalPoint.x + offset, finalPoint.y + offset, null);
		}
		return true;
	}

	// Util ------------------------------------------------------------------------------------------------------

	// Highlight the cell of the last move
	private boolean needPaintLastmoveCell = false;
	private void paintLastMoveCell(Canvas canvas){
		// Needs both the static purchase flag and the short-lived flag that selectLastMoveCell
		// turns on for 700ms.
		if(PlayingTTTGamePage.lastMovePurchased && needPaintLastmoveCell){
			// The default fill style makes this a filled yellow square, which the marks drawn
			// afterwards sit on.
			Paint paint_stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint_stroke.setColor(getResources().getColor(R.color.yellow_cell_color));
			paint_stroke.setStrokeWidth(3);
			Point lastMovePoses = convertPointToPosition(game.lastMovedInfo);
			int left = lastMovePoses.x;
			int top = lastMovePoses.y;
			int right = left + mCellSize;
			int bottom = top + mCellSize;
			canvas.drawRect(new Rect(left, top, right, bottom), paint_stroke);
		}
	}

	// Place a move on the board if the cell is free
	public boolean gotoPoint(Point point, int gamerOrderId) {
		// The point is in cell indices; an index outside the matrix throws. An occupied cell is
		// left unchanged and false is returned.
		if (this.mData[point.x][point.y] == 0) {
			mLastPos = point;
			this.mData[point.x][point.y] = gamerOrderId;
			invalidate();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Replaces the matrix, so every placed mark is cleared, and requests a relayout because the
	 * board size changes.
	 */
	public void setBoardSize(int newSize) {
		this.mRowCollCount = newSize;
		int[][] newData = new int[mRowCollCount][mRowCollCount];
		this.mData = newData;
		requestLayout();
		invalidate();
	}

	/**
	 * For example, 50 rows times 50px gives 2500px for both width and height.
	 */
	public final int getBoardSize() {
		return mRowCollCount * mCellSize;
	}

	/**
	 * The icons are decoded and rescaled again so they fit the new cell.
	 */
	public void setCellSize(int newCellSize) {
		this.mCellSize = newCellSize;
		this.initIcons();
		requestLayout();
		invalidate();
	}

	public int getCellSize() {
		return this.mCellSize;
	}

	public final int getRowColSize() {
		return this.mRowCollCount;
	}

	/**
	 * The larger side of the current X bitmap, or 0 if it has not been decoded.
	 */
	protected int getXOSize() {
		return mXIcon == null ? 0 : Math.max(mXIcon.getWidth(), mXIcon.getHeight());
	}

	public float mScaleBoard = 1f;

	// Scale View ---------------------------------------------------------------------------------------------
	public boolean setScaleBoard(float scale) {
		// An exact float comparison; setting the same scale again does nothing and returns false.
		if (mScaleBoard == scale)
			return false;
		mScaleBoard = scale;
		this.updateScaleBoard();
		return true;
	}

	public float getScaleBoard() {
		return this.mScaleBoard;
	}

	public void updateScaleBoard() {
		// Integer division happens before scaling. For example, width 2500 over 50 rows gives 50,
		// and times 1.5 gives 75px cells. The width used is the last laid-out one.
		this.setCellSize((int) (getWidth() / getRowColSize() * mScaleBoard));
	}

	// Touch handling ----------------------------------------------------------------------------------------------
	private boolean mTouchInput = true;

	/**
	 * Turned off while selectLastMoveCell highlights a move and checked by onClick before
	 * forwarding a move.
	 */
	public void setTouchInput(boolean canAccessToTouch) {
		mTouchInput = canAccessToTouch;
	}

	public boolean isTouchInput() {
		return mTouchInput;
	}


	// Point to Position ---------------------------------------------------------------------------------------------------
	public Point convertPointToPosition(Point point) {
		// Cell index to the pixel of the cell's top-left corner.
		return new Point(point.x * mCellSize, point.y * mCellSize);
	}

	// Pos to Point ---------------------------------------------------------------------------------------------------
	public Point convertPositionToPoint(float x, float y) {
		// Pixel to cell by truncating division, the inverse of convertPointToPosition for any
		// point inside a cell.
		return new Point((int) (x / mCellSize), (int) (y / mCellSize));
	}
	
	/**
	 * swap p1 - p2
	 * @param p1
	 * @param p2
	 */
	private void swapPoint(Point p1, Point p2){
		// Changes both arguments in place, so callers see the exchanged coordinates.
		Point temp = new Point(p1.x, p1.y);
		p1.x = p2.x;
		p1.y = p2.y;
		p2.x = temp.x;
		p2.y = temp.y;
	}
	
	/**
	 * scroll screen to where last move taken
	 * @param pos
	 * @param hSc
	 * @param vSc
	 */
	public void scrollScreenToPoint(Point pos, HorizontalScrollView hSc, ScrollView vSc){
		//relative last move to scrollbar
		if(pos.x < hSc.getScrollX()){
			// Scrolls only when the cell's left edge lies outside the visible range, centring it
			// with a floor of 0. For example, x=1200 with scrollX 0 and width 800 scrolls to 800.
			hSc.smoothScrollTo(Math.max(pos.x - (hSc.getWidth()/2), 0), pos.y);
		}else if(pos.x > hSc.getScrollX() +  hSc.getWidth()){
			hSc.smoothScrollTo(Math.min(pos.x-(hSc.getWidth()/2), this.getWidth()), pos.y);
		}
		//relative last move to vertical scroll bar
		if(pos.y  < vSc.getScrollY())
			vSc.smoothScrollTo(pos.y,Math.max(pos.y - (vSc.getHeight()/2), 0));
		else if(pos.y > vSc.getScrollY() + vSc.getHeight())
			vSc.smoothScrollTo(pos.y,Math.min(pos.y-(vSc.getHeight()/2), this.getHeight()));
		HLog.i("LAST_MOVE", "mLastXPosition:"+pos.x + " HorW:"+hSc.getWidth() + " scrollX:"+hSc.getScrollX() +" BoardW:"+this.getWidth());
		HLog.i("LAST_MOVE", "mLastYPosition:"+pos.y + " VerH:"+vSc.getHeight() + " scrollY:"+vSc.getScrollY() +" BoardH:"+ this.getWidth());
	}
	
	/**
	 * show last move on board
	 * @param point
	 * @param hSc 
	 * @param vSc 
	 */
	public void selectLastMoveCell(final Point point, final HorizontalScrollView hSc, final ScrollView vSc) {
		// Blocks clicks, scrolls the cell into view, and shows the highlight on the next message.
		// After 700ms it clears the highlight and re-enables touch. The no-argument Handler binds
		// to the calling thread's Looper, so this must run on a thread that has one.
		setTouchInput(false);
		HLog.i("scrollScreenToPoint", "scrollScreenToPoint x:"+point.x+" y:"+point.y);
		scrollScreenToPoint(BoardViewNew.this.convertPointToPosition(point), hSc, vSc);
		new Handler().post(new Runnable(){
			@Override
			public void run() {
				needPaintLastmoveCell = true;
				invalidate();
			}
		});
		new Handler().postDelayed(new Runnable() {  
            @Override  
            public void run() {  
            	needPaintLastmoveCell = false;
            	invalidate();
                setTouchInput(true);
            }  
        }, 700); 
	}
	
}
