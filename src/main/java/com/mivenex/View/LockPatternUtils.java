package com.mivenex.View;

import com.mivenex.Utils.UtilsField;

import java.util.List;

/**
 * Turns a lock pattern into its stored form and checks a drawn pattern against the stored one
 * (UtilsField.pattern / setPattern).
 */
public class LockPatternUtils {

	/**
	 * One digit per dot in drawing order, '1'..'9' row by row (top-left 1, bottom-right 9), so the
	 * string is as long as the pattern. A null pattern gives "".
	 */
	public static String patternToString(List<LockPatternView.Cell> pattern) {
		if (pattern == null)
			return "";
		StringBuilder sb = new StringBuilder(pattern.size());
		for (LockPatternView.Cell cell : pattern)
			sb.append((char) ('1' + cell.getRow() * 3 + cell.getColumn()));
		return sb.toString();
	}

	/**
	 * 0 when pattern matches the stored one, 1 when it does not, -1 when none is stored.
	 */
	public int checkPattern(List<LockPatternView.Cell> pattern) {
		String stored = UtilsField.pattern();
		if (stored == null || stored.isEmpty())
			return -1;
		return stored.equals(patternToString(pattern)) ? 0 : 1;
	}

	public void saveLockPattern(String pattern) {
		UtilsField.setPattern(pattern);
	}
}
