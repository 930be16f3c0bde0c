/*
 * Android InputFilter built through its Builder. filter runs on every edit: it keeps the allowed
 * characters of the inserted text, then trims them to the space left once the replaced range is
 * gone. Returning null accepts the edit unchanged; returning a string puts that string in its
 * place.
 */
package app.filter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops typed characters that the type does not allow, then cuts the rest to what still fits in
 * maxLength.
 */
public class CharFilter implements InputFilter {

    private final int maxLength;
    private final InputFilterType type;
    private final String allowedChars;

    private CharFilter(Builder builder) {
        this.maxLength = builder.maxLength;
        this.type = builder.type;
        this.allowedChars = builder.allowedChars;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            // Any type other than CUSTOM, including no type at all, keeps every character. With
            // CUSTOM, allowedChars must be set, or indexOf is called on null.
            if (type != InputFilterType.CUSTOM || allowedChars.indexOf(c) >= 0) {
                kept.append(c);
            }
        }
        // room is maxLength minus the text that stays. Example: dest "abcd" with one character
        // replaced (dend - dstart = 1) and maxLength 5 gives 5 - 3 = 2.
        int room = maxLength - (dest.length() - (dend - dstart));
        if (room <= 0) {
            // Nothing fits, so the whole insertion is rejected. Deletions still work because their
            // replacement is empty anyway.
            return "";
        }
        if (kept.length() > room) {
            kept.setLength(room);
        }
        // null keeps the input as typed.
        return kept.length() == end - start ? null : kept.toString();
    }

    public static class Builder {
        private int maxLength;
        private InputFilterType type;
        private String allowedChars;

        public Builder setMaxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public Builder setType(InputFilterType type) {
            this.type = type;
            return this;
        }

        public Builder setAllowedChars(String allowedChars) {
            this.allowedChars = allowedChars;
            return this;
        }

        /**
         * build copies the builder's values at this moment, so later builder calls do not change a
         * filter that is already built.
         */
        public CharFilter build() {
            return new CharFilter(this);
        }
    }
}
