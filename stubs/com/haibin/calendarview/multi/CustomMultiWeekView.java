/*
 * Stand-in for the calendar library (com.haibin.calendarview), which no reachable registry
 * serves: names the multi-select week style; the stand-in strip marks every selected day.
 */
package com.haibin.calendarview.multi;

public class CustomMultiWeekView {
}
