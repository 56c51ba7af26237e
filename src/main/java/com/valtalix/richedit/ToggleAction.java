package com.valtalix.richedit;

/**
 * A format that is switched on or off over a range of a RichEditText, such as bold.
 */
public abstract class ToggleAction<V> {
    public abstract void applyToRange(RichEditText editor, int start, int end, V param);

    public abstract void applyToSelection(RichEditText editor, V param);

    /** True when the format covers the selection, or surrounds the cursor on both sides. */
    public abstract boolean checkSpan(RichEditText editor);

    public abstract V isSpanActive(RichEditText editor);
}
