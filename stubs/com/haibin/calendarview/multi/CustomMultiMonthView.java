/*
 * Stand-in for the calendar library (com.haibin.calendarview), which no reachable registry
 * serves: names the multi-select month style; the stand-in grid marks every selected day.
 */
package com.haibin.calendarview.multi;

public class CustomMultiMonthView {
}
