// Stand-in for the AnyChart library, written from this app's calls: only the members this app calls.
// Charts hold the settings they are given and draw nothing.
package com.anychart.core;

import com.anychart.graphics.vector.text.HAlign;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

// Settings by name; each setter stores its value and returns the element for chaining.
public class Element {

    private final Map<String, Object> settings = new HashMap<>();

    @SuppressWarnings("unchecked")
    protected <T> T set(String name, Object value) {
        // Only records the value; the real AnyChart Android setters instead emit a JavaScript call
        // for the chart view to run, so a setting passing here shows nothing about how it renders.
        settings.put(name, value);
        return (T) this;
    }

    // the part under that name, made on first use
    @SuppressWarnings("unchecked")
    protected <T extends Element> T part(String name, Supplier<T> make) {
        return (T) settings.computeIfAbsent(name, k -> make.get());
    }

    public static class Axis extends Element {
        public Axis startAngle(Number v) { return set("startAngle", v); }
        public Axis radius(Number v) { return set("radius", v); }
        public Axis sweepAngle(Number v) { return set("sweepAngle", v); }
        public Axis width(Number v) { return set("width", v); }
        public Axis ticks(String v) { return set("ticks", v); }
        public Labels labels() { return part("labels", Labels::new); }
        public Scale scale() { return part("scale", Scale::new); }
    }

    public static class Labels extends Element {
        public Labels position(String v) { return set("position", v); }
    }

    public static class Scale extends Element {
        public Scale minimum(Number v) { return set("minimum", v); }
        public Scale maximum(Number v) { return set("maximum", v); }
        public Scale ticks(String v) { return set("ticks", v); }
        public Scale minorTicks(String v) { return set("minorTicks", v); }
    }

    public static class Needle extends Element {
        public Needle stroke(String v) { return set("stroke", v); }
        public Needle startRadius(String v) { return set("startRadius", v); }
        public Needle endRadius(String v) { return set("endRadius", v); }
        public Needle startWidth(String v) { return set("startWidth", v); }
        public Needle endWidth(Number v) { return set("endWidth", v); }
    }

    public static class Cap extends Element {
        public Cap radius(String v) { return set("radius", v); }
        public Cap enabled(boolean v) { return set("enabled", v); }
        public Cap stroke(String v) { return set("stroke", v); }
    }

    public static class Label extends Element {
        public Label text(String v) { return set("text", v); }
        public Label useHtml(boolean v) { return set("useHtml", v); }
        public Label hAlign(HAlign v) { return set("hAlign", v); }
        public Label anchor(String v) { return set("anchor", v); }
        public Label offsetY(Number v) { return set("offsetY", v); }
        public Label offsetX(Number v) { return set("offsetX", v); }
        public Label background(String v) { return set("background", v); }

        public Label padding(int top, int right, int bottom, int left) {
            return set("padding", Arrays.asList(top, right, bottom, left));
        }
    }
}
