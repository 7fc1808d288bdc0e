/*
 * Turns OpenVK text with [target|label] tokens into plain text plus link ranges. Each valid token
 * is replaced by its label, and a Link records where that label sits in the output and what it
 * points to. The resulting Parsed object and its list cannot be changed.
 */
package ru.oblavan.mizzle.data.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts the OpenVK mention/link subset into plain text plus explicit ranges.
 *
 * <p>Only complete {@code [target|label]} tokens are recognized. Anything else
 * is copied as text.</p>
 */
public final class OpenVkMarkup {
    /**
     * The target may be 1 to 128 characters with no bracket, bar or line break. The label may be 1
     * to 256 characters and may contain bars.
     */
    private static final Pattern LINK = Pattern.compile(
            "\\[([^\\[\\]|\\r\\n]{1,128})\\|([^\\[\\]\\r\\n]{1,256})\\]");
    private static final Pattern TARGET = Pattern.compile("[\\p{L}A-Za-z0-9_.-]+");

    private OpenVkMarkup() {
    }

    public static Parsed parse(String value) {
        String source = value == null ? "" : value;
        Matcher matcher = LINK.matcher(source);
        StringBuilder text = new StringBuilder(source.length());
        List<Link> links = new ArrayList<Link>();
        int read = 0;
        while (matcher.find()) {
            String target = matcher.group(1).trim();
            String label = matcher.group(2);
            // A match with a bad target is skipped without moving read, so its raw text is copied
            // unchanged with the text that follows.
            if (!TARGET.matcher(target).matches() || label.isEmpty()) continue;

            // The offsets refer to the output text, not the source. For example, "hi [id5|Bob]!"
            // gives "hi Bob!" with a link from 3 to 6 and target id5.
            text.append(source, read, matcher.start());
            int start = text.length();
            text.append(label);
            links.add(new Link(start, text.length(), target));
            read = matcher.end();
        }
        text.append(source, read, source.length());
        return new Parsed(text.toString(), links);
    }

    /** A half-open range in the parsed plain-text string. */
    public static final class Link {
        private final int start;
        private final int end;
        private final String target;

        Link(int start, int end, String target) {
            this.start = start;
            this.end = end;
            this.target = target;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public String getTarget() {
            return target;
        }
    }

    public static final class Parsed {
        private final String text;
        private final List<Link> links;

        Parsed(String text, List<Link> links) {
            this.text = text;
            this.links = Collections.unmodifiableList(
                    new ArrayList<Link>(links));
        }

        public String getText() {
            return text;
        }

        public List<Link> getLinks() {
            return links;
        }
    }
}
