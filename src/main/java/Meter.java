/**
 * Holds a value split into a current part capped by max and a bonus part capped by maxExtra,
 * together with public settings read through getters. setValue splits an amount between the two
 * parts, regenerate refills current from the bonus, consumeOne spends current one at a time, and
 * saveState with restoreState snapshots both parts.
 */
public final class Meter {
    private short current;
    private short bonus;
    private short savedCurrent;
    private short savedBonus;
    public short base;
    public boolean enabled;
    public short regen;
    public short cap;
    public short rate;
    public short level;
    public short max;
    public short maxExtra;
    public short bonusCap;
    public short lastValue;
    public short total;
    public boolean full;
    public short rank;

    final int getBase() {
        return this.base;
    }

    final boolean isEnabled() {
        return this.enabled;
    }

    final int getRegen() {
        return this.regen;
    }

    final int getCap() {
        return this.cap;
    }

    final int getRate() {
        return this.rate;
    }

    final int getLevel() {
        return this.level;
    }

    final int getMax() {
        return this.max;
    }

    final int getBonusCap() {
        return this.bonusCap;
    }

    final int getLastValue() {
        return this.lastValue;
    }

    final int getTotal() {
        return this.total;
    }

    final boolean isFull() {
        return this.full;
    }

    final int getRank() {
        return this.rank;
    }

    final int getCurrent() {
        return this.current;
    }

    final int getBonus() {
        return this.bonus;
    }

    final int getRatio() {
        return this.bonus / this.max;
    }

    final int getSumValue() {
        return this.current + this.bonus;
    }

    public final void saveState() {
        this.savedCurrent = this.current;
        this.savedBonus = this.bonus;
    }

    /**
     * If the restored current is above max, max is raised to match.
     */
    public final void restoreState() {
        this.current = this.savedCurrent;
        this.bonus = this.savedBonus;
        if (this.max < this.current) {
            this.max = this.current;
        }
    }

    final void setCurrentAndMax(int value) {
        this.current = this.max = (short)value;
    }

    final boolean hasValue() {
        return this.current != 0 || this.bonus != 0;
    }

    public final void resetToMax() {
        this.current = this.max;
        this.bonus = this.maxExtra;
    }

    Meter() {
    }

    /**
     * With max 10 and maxExtra 5, a value of 18 gives current 10 and bonus 8, which is cut to 5. A
     * value of -1 sets both parts to -1.
     */
    void setValue(int value) {
        if (value == -1) {
            this.bonus = -1;
            this.current = -1;
        } else {
            this.current = value > this.max ? this.max : (short)value;
            this.bonus = (short)(value - this.current);
            if (this.bonus > this.maxExtra) {
                this.bonus = this.maxExtra;
            }
        }
    }

    /**
     * Returns -1 when current is already 0 or below; otherwise it returns current after the
     * decrement.
     */
    int consumeOne() {
        if (this.current <= 0) {
            return -1;
        }
        return --this.current;
    }

    /**
     * With full set, current jumps to max and the bonus is left as it is. Otherwise, max 10,
     * current 4 and bonus 9 give a gap of 6, so current becomes 10 and bonus 3; a bonus of 2 would
     * give current 6 and bonus 0.
     */
    void regenerate() {
        if (this.full) {
            this.current = this.max;
        } else {
            int missing = this.max - this.current;
            if (this.bonus > missing) {
                this.current = this.max;
                this.bonus = (short)(this.bonus - missing);
            } else {
                this.current = (short)(this.current + this.bonus);
                this.bonus = 0;
            }
        }
    }
}
