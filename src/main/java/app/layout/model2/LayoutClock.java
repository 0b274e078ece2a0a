/*
 * Keeps the layout time as a second of the week, -1 when unset, plus a paused flag, and notifies
 * two listener sets. setTime, syncToNow, setToNow, clearTime, setHostPaused and togglePaused only
 * forward to the RouteSettings host. The local state changes only through updateTime and
 * setPaused. SelectionListener instances hear every time or pause change, and ViewChangeListener
 * instances hear minute changes and pause changes. Static helpers split a second of the week into
 * day, hour, minute and second.
 */
package app.layout.model2;

import app.collect.immutable.ClearableHolder;
import app.collect.immutable.ConcurrentSnapshotSet;
import app.collect.immutable.DayMask;
import app.collect.immutable.TimeFormat;
import app.collect.immutable.Weekday;
import app.event.listener.SelectionListener;
import app.event.listener.ViewChangeListener;

import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class LayoutClock {

    /**
     * An hour is 3600 seconds, a day 86400 and a week 604800.
     */
    public static int          SECONDS_PER_HOUR = 60 * 60;
    public static int          SECONDS_PER_DAY  = SECONDS_PER_HOUR * 24;
    public static int          SECONDS_PER_WEEK = SECONDS_PER_DAY * 7;

    private final RouteSettings       host;

    private final ConcurrentSnapshotSet<SelectionListener>  listeners = ConcurrentSnapshotSet.create();
    private final ConcurrentSnapshotSet<ViewChangeListener> minuteListeners          = ConcurrentSnapshotSet.create();

    private final AtomicInteger                   currentTime;
    private final AtomicBoolean                   paused;
    private final ClearableHolder<LayoutClock> notifier;

    public LayoutClock(RouteSettings host) {
        this.host = host;
        this.currentTime = new AtomicInteger(-1);
        this.paused = new AtomicBoolean(false);
        this.notifier = new ClearableHolder<>(this);
    }

    public static int currentSecondOfWeek() {
        LocalDateTime now = LocalDateTime.now();
        // Monday maps to day 0. Example: Tuesday 10:30:15 gives ((1 * 24 + 10) * 60 + 30) * 60 +
        // 15 = 124215.
        return (((now.getDayOfWeek().getValue() - 1) * 24 + now.getHour()) * 60 + now.getMinute()) * 60
                + now.getSecond();
    }

    public static final int secondOfDay(int secondOfWeek) {
        return secondOfWeek % SECONDS_PER_DAY;
    }

    public static final int hourOfDay(int secondOfWeek) {
        // Example: 124215 / 3600 is hour 34 of the week, and 34 % 24 = 10.
        return secondOfWeek / SECONDS_PER_HOUR % 24;
    }

    public static final int minuteOfHour(int secondOfWeek) {
        return secondOfWeek / 60 % 60;
    }

    public static final int secondOfMinute(int secondOfWeek) {
        return secondOfWeek % 60;
    }

    public static final int toSecondOfWeek(Weekday day, int secondOfDay) {
        // Reduces secondOfDay modulo a day first, so 90000 becomes 3600 instead of running into
        // the next day.
        return day.getValue() * SECONDS_PER_DAY + secondOfDay % SECONDS_PER_DAY;
    }

    public static final Weekday dayOfWeek(int secondOfWeek) {
        return Weekday.of(secondOfWeek / SECONDS_PER_DAY);
    }

    private void dispatch(SelectionListener listener) {
        listener.onSelected(this);
    }

    public void removeListener(SelectionListener listener) {
        this.listeners.remove(listener);
    }

    public void syncToNow() {
        // Uses the start of the host's configured time range as the new time.
        setTime(host.getTimeConfig().getRange().getStart());
    }

    public void setToNow() {
        setTime(currentSecondOfWeek());
    }

    /**
     * Only the host is changed here. The local flag changes when setPaused is called.
     */
    public void setHostPaused(boolean set) {
        host.setPaused(set);
    }

    public void setTime(int seconds) {
        host.setTime(seconds);
    }

    public void clearTime() {
        setTime(-1);
    }

    public boolean updateTime(int seconds) {
        // getAndSet swaps in the new value atomically, so two callers passing the same new time
        // trigger only one notification.
        int current = currentTime.getAndSet(seconds);
        if (current == seconds) {
            return false;
        }
        notifyTimeChanged();
        // Compares whole-minute indexes. Java rounds -1 / 60 to 0, so leaving the unset state for
        // a time within minute 0 raises no minute event. Example: 124215 gives minute 2070, hour
        // 34, day 1, hour of day 10 and minute 30.
        int min1 = current / 60;
        int min2 = seconds / 60;
        if (min1 != min2) {
            int hour = min2 / 60;
            notifyMinute(Weekday.of(hour / 24), hour % 24, min2  % 60);
        }
        return true;
    }

    public void togglePaused() {
        // Reads the local flag and asks the host for its inverse; the local flag itself changes
        // only later, through setPaused.
        setHostPaused(!isPaused());
    }

    public void addMinuteListener(ViewChangeListener listener) {
        this.minuteListeners.add(listener);
    }

    public void addListener(SelectionListener listener) {
        this.listeners.add(listener);
    }

    void notifyMinute(Weekday day, int hour, int minute) {
        this.minuteListeners.forEach2(l -> l.onViewChanged(day, hour, minute));
    }

    void notifyPaused(boolean on) {
        this.minuteListeners.forEach2(l -> l.onPausedChanged(on));
    }

    void notifyTimeChanged() {
        this.listeners.forEach2(listener -> dispatch(listener));
    }

    public final String getTimeText() {
        return TimeFormat.formatSeconds(getSeconds());
    }

    public int getHour() {
        return hourOfDay(currentTime.get());
    }

    public int getMinute() {
        return minuteOfHour(currentTime.get());
    }

    public int getSeconds() {
        return currentTime.get();
    }

    public TimeConfig getPanel() {
        return host.getTimeConfig();
    }

    public Weekday getDay() {
        return dayOfWeek(currentTime.get());
    }

    public boolean isPaused() {
        return paused.get();
    }

    @Override
    public String toString() {
        return getTimeText();
    }

    /**
     * Fails for an unset rule. It then checks the day mask unless the mask covers all days, and
     * checks the hour and minute only where the rule sets them. Example: at 124215 a rule for
     * 10:30 matches, one for 10:31 does not, and one that sets only hour 10 matches.
     */
    public boolean matches(Timestamp rule) {
        if (rule.isUnset())
            return false;
        int current = getSeconds();
        DayMask days = rule.getSource();
        if (!days.isAllDays()) {
            int day = current / SECONDS_PER_DAY;
            if (!days.contains(Weekday.of(day)))
                return false;
        }
        int minute = current / 60;
        int hour = minute / 60;
        if (rule.hasHour() && rule.getHour() != hour % 24) {
            return false;
        }
        if (rule.hasMinute()) {
            return rule.getMinute() == minute % 60;
        }
        return true;
    }

    public boolean setPaused(boolean set) {
        // No notification is sent when the flag is unchanged. Otherwise time listeners run before
        // the minute listeners hear of the pause.
        if (paused.getAndSet(set) == set)
            return false;
        notifyTimeChanged();
        notifyPaused(set);
        return true;
    }

    public void removeMinuteListener(ViewChangeListener l) {
        this.minuteListeners.remove(l);
    }
}
