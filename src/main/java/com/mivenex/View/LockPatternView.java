/*
 * Touch events feed detectAndAdd, which maps each point, historical move samples included, through
 * hitCell to a dot and appends it by addCell, which marks _drawn and hands the listener a copy of
 * the pattern. _pattern keeps the order and _drawn the same dots as a grid for quick checks;
 * clearPattern resets both along with the mode. onDraw sizes the grid from the padded view size on
 * each frame and strokes the path through the picked dots, stretched to the finger while
 * _inProgress.
 */
package com.mivenex.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A 3 x 3 grid of dots. A finger drawn across it picks the dots it passes (each once, in order);
 * the listener hears the start, each added dot, the finished pattern and a clear. The picked dots
 * and the path show blue while drawing (Correct) and red in Wrong mode.
 */
public class LockPatternView extends View {

	/** One dot of the grid, row and column 0..2. */
	public static final class Cell {
		/**
		 * Built once; the constructor is private, so Cell.of hands out only these nine objects.
		 */
		private static final Cell[][] CELLS = new Cell[3][3];
		static {
			for (int r = 0; r < 3; r++)
				for (int c = 0; c < 3; c++)
					CELLS[r][c] = new Cell(r, c);
		}
		final int row;
		final int column;

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}

		/**
		 * Row and column must be 0..2, else the array index throws.
		 */
		public static Cell of(int row, int column) {
			return CELLS[row][column];
		}

		@Override
		public String toString() {
			return "(" + row + "," + column + ")";
		}
	}

	public enum DisplayMode {
		Correct, Wrong
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	private static final int COLOR_IDLE = Color.rgb(0x9E, 0x9E, 0x9E);
	private static final int COLOR_CORRECT = Color.rgb(0x1E, 0x88, 0xE5);
	private static final int COLOR_WRONG = Color.rgb(0xE5, 0x39, 0x35);

	/**
	 * Nine at most: _drawn lets each dot in once.
	 */
	private final ArrayList<Cell> _pattern = new ArrayList<>(9);
	private final boolean[][] _drawn = new boolean[3][3];
	private DisplayMode _mode = DisplayMode.Correct;
	private OnPatternListener _listener;
	private boolean _inProgress = false;
	/**
	 * Last finger position, the loose end of the path while drawing.
	 */
	private float _touchX = -1, _touchY = -1;

	private final Paint _dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint _pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path _path = new Path();

	public LockPatternView(Context context) {
		super(context);
		init();
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setClickable(true);
		_pathPaint.setStyle(Paint.Style.STROKE);
		_pathPaint.setStrokeCap(Paint.Cap.ROUND);
		_pathPaint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		_listener = listener;
	}

	public void setDisplayMode(DisplayMode mode) {
		_mode = mode;
		invalidate();
	}

	public DisplayMode getDisplayMode() {
		return _mode;
	}

	/** The dots picked so far, in order. */
	public List<Cell> getPattern() {
		// A copy, so a listener holding it sees no later dots.
		return Collections.unmodifiableList(new ArrayList<>(_pattern));
	}

	public void clearPattern() {
		_pattern.clear();
		for (boolean[] row : _drawn)
			java.util.Arrays.fill(row, false);
		// Clearing also goes back to Correct, so a red pattern turns blue when the next drawing
		// starts.
		_mode = DisplayMode.Correct;
		_inProgress = false;
		invalidate();
	}

	private float cellWidth() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
	}

	private float cellHeight() {
		return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
	}

	private float centerX(int column) {
		return getPaddingLeft() + cellWidth() * (column + 0.5f);
	}

	private float centerY(int row) {
		return getPaddingTop() + cellHeight() * (row + 0.5f);
	}

	private float radius() {
		// Picked dots use 30% of the smaller cell side; idle dots a third of that.
		return Math.min(cellWidth(), cellHeight()) * 0.3f;
	}

	/** The dot under x,y: within its hit circle (70% of the half cell), else null. */
	private Cell hitCell(float x, float y) {
		float cw = cellWidth(), ch = cellHeight();
		if (cw <= 0 || ch <= 0)
			return null;
		// Truncation picks the cell: with no padding and 300 px width, cw = 100 and x = 250 gives
		// column 2; x = -1 truncates to column 0 but fails the circle test below.
		int c = (int) ((x - getPaddingLeft()) / cw);
		int r = (int) ((y - getPaddingTop()) / ch);
		if (c < 0 || c > 2 || r < 0 || r > 2)
			return null;
		float dx = x - centerX(c), dy = y - centerY(r);
		// For 100 px cells a point must lie within 35 px of the dot's centre.
		float hit = Math.min(cw, ch) * 0.35f;
		if (dx * dx + dy * dy > hit * hit)
			return null;
		return Cell.of(r, c);
	}

	/** Adds the dot under x,y if it is not picked yet, with any dot jumped over on the way. */
	private void detectAndAdd(float x, float y) {
		Cell cell = hitCell(x, y);
		if (cell == null || _drawn[cell.row][cell.column])
			return;
		if (!_pattern.isEmpty()) {
			Cell last = _pattern.get(_pattern.size() - 1);
			int dr = cell.row - last.row, dc = cell.column - last.column;
			// A straight jump over the middle dot of a line picks that dot first.
			if ((Math.abs(dr) == 2 || dr == 0) && (Math.abs(dc) == 2 || dc == 0)) {
				Cell mid = Cell.of(last.row + dr / 2, last.column + dc / 2);
				if (!_drawn[mid.row][mid.column])
					addCell(mid);
			}
		}
		addCell(cell);
	}

	/**
	 * The listener gets a fresh copy after every dot, a jumped-over middle dot included.
	 */
	private void addCell(Cell cell) {
		_drawn[cell.row][cell.column] = true;
		_pattern.add(cell);
		if (_listener != null)
			_listener.onPatternCellAdded(getPattern());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Checked before clearPattern, so onPatternCleared fires only when a pattern was
			// shown.
			boolean had = !_pattern.isEmpty();
			clearPattern();
			if (had && _listener != null)
				_listener.onPatternCleared();
			_inProgress = true;
			if (_listener != null)
				_listener.onPatternStart();
			detectAndAdd(x, y);
			_touchX = x;
			_touchY = y;
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!_inProgress)
				return true;
			// Historical samples are checked in order, so a fast swipe still picks every dot it
			// crossed between events.
			for (int i = 0; i < event.getHistorySize(); i++)
				detectAndAdd(event.getHistoricalX(i), event.getHistoricalY(i));
			detectAndAdd(x, y);
			_touchX = x;
			_touchY = y;
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			// After a CANCEL _inProgress is false, so the lift reports nothing.
			if (!_inProgress)
				return true;
			detectAndAdd(x, y);
			_inProgress = false;
			invalidate();
			// A lift with no dot hit reports nothing; a pattern stays shown until the next down or
			// clearPattern.
			if (!_pattern.isEmpty() && _listener != null)
				_listener.onPatternDetected(getPattern());
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (_inProgress) {
				clearPattern();
				if (_listener != null)
					_listener.onPatternCleared();
			}
			return true;
		}
		// Other actions, such as extra pointers, go to the base View.
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int active = _mode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;
		float rad = radius();
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				_dotPaint.setColor(_drawn[r][c] ? active : COLOR_IDLE);
				// Idle dots are drawn at a third of the picked radius.
				canvas.drawCircle(centerX(c), centerY(r), _drawn[r][c] ? rad : rad / 3, _dotPaint);
			}
		}
		if (_pattern.isEmpty())
			return;
		_path.reset();
		for (int i = 0; i < _pattern.size(); i++) {
			Cell cell = _pattern.get(i);
			if (i == 0)
				_path.moveTo(centerX(cell.column), centerY(cell.row));
			else
				_path.lineTo(centerX(cell.column), centerY(cell.row));
		}
		// Only while drawing does the line trail to the finger; after the lift it ends at the last
		// dot.
		if (_inProgress)
			_path.lineTo(_touchX, _touchY);
		_pathPaint.setColor(active);
		// Line width matches the idle dot radius.
		_pathPaint.setStrokeWidth(rad / 3);
		canvas.drawPath(_path, _pathPaint);
	}
}
