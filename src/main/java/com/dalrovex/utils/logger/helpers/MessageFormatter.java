package com.dalrovex.utils.logger.helpers;

/**
 * Fills each "{}" of a pattern with the next argument, in order. "\{}" stands for a literal "{}",
 * placeholders without an argument stay as they are and surplus arguments are ignored.
 */
public final class MessageFormatter {
    private MessageFormatter() {}

    public static FormattingTuple arrayFormat(String pattern, Object[] args) {
        if (pattern == null) {
            return new FormattingTuple(null);
        }
        StringBuilder sb = new StringBuilder(pattern.length() + 32);
        int from = 0;
        int argIndex = 0;
        while (true) {
            int at = pattern.indexOf("{}", from);
            if (at < 0) {
                sb.append(pattern, from, pattern.length());
                break;
            }
            if (at > 0 && pattern.charAt(at - 1) == '\\') {
                sb.append(pattern, from, at - 1).append("{}");
            } else if (args != null && argIndex < args.length) {
                sb.append(pattern, from, at).append(String.valueOf(args[argIndex++]));
            } else {
                sb.append(pattern, from, at + 2);
            }
            from = at + 2;
        }
        return new FormattingTuple(sb.toString());
    }
}
