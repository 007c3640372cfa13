package unnamed;

/**
 * Splits a packed string into nested fields. Level 1 fields are separated
 * by '|', level 2 by '^' and level 3 by ':'.
 */
public final class FieldSplitter {
    static final char[] delimiters = new char[]{'|', '^', ':'};
    String[] fields = new String[4];

    public FieldSplitter(String data) {
        this.fields[0] = data;
    }

    /** Swaps the first two delimiter characters throughout the source string. */
    public final void swapMarkers() {
        char[] swapped = new char[this.fields[0].length()];

        for (int pos = 0; pos < swapped.length; ++pos) {
            if (this.fields[0].charAt(pos) == delimiters[0]) {
                swapped[pos] = delimiters[1];
            } else if (this.fields[0].charAt(pos) == delimiters[1]) {
                swapped[pos] = delimiters[0];
            } else {
                swapped[pos] = this.fields[0].charAt(pos);
            }
        }

        this.fields[0] = new String(swapped);
    }

    /**
     * Moves the next field of the parent level into the given level's slot.
     * Returns false when the parent level has nothing left.
     */
    public final boolean shiftField(int level) {
        --level;
        if (this.fields[level] == null) {
            return false;
        } else {
            int delimiterPos = this.fields[level].indexOf(delimiters[level]);
            if (delimiterPos == -1) {
                this.fields[level + 1] = this.fields[level];
                this.fields[level] = null;
            } else {
                this.fields[level + 1] = this.fields[level].substring(0, delimiterPos);
                this.fields[level] = this.fields[level].substring(delimiterPos + 1);
            }

            return true;
        }
    }

    public final String popField(int level) {
        String field;
        if (this.shiftField(level)) {
            field = this.fields[level];
            this.fields[level] = null;
            return field;
        } else {
            return null;
        }
    }

    public final int popInt(int level) {
        return Integer.parseInt(this.popField(level));
    }
}
