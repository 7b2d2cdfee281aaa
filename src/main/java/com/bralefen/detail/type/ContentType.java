/*
 * Enumerates content kinds, where each constant overrides the abstract getCode to return its own
 * string code: "0", "1" and "3".
 */
package com.bralefen.detail.type;

public enum ContentType {
    faceu {
        @Override
        public String getCode() {
            return "0";
        }
    },
    music {
        @Override
        public String getCode() {
            return "1";
        }
    },
    @Deprecated
    gift {
        @Override
        public String getCode() {
            return "3";
        }
    };

    public abstract String getCode();
}
