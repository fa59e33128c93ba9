package app.filter;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * HSL adjustment per colour range (red, orange, yellow, green, aqua, blue, purple, magenta): each
 * range's hue, saturation and luminance are moved by a slider value of -100 to 100, blended by
 * how close a pixel's hue is to the range.
 */
public class BrightnessFilter extends GPUImageFilter {
    private static final String SHADER = "" +
            "precision highp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform float hueShift[8];\n" +
            "uniform float satShift[8];\n" +
            "uniform float lumShift[8];\n" +
            "uniform float centers[8];\n" +
            "vec3 rgb2hsl(vec3 c) {\n" +
            "    float mx = max(c.r, max(c.g, c.b)); float mn = min(c.r, min(c.g, c.b));\n" +
            "    float l = (mx + mn) / 2.0; float d = mx - mn; float h = 0.0; float s = 0.0;\n" +
            "    if (d > 0.0) {\n" +
            "        s = l > 0.5 ? d / (2.0 - mx - mn) : d / (mx + mn);\n" +
            "        if (mx == c.r) h = mod((c.g - c.b) / d, 6.0);\n" +
            "        else if (mx == c.g) h = (c.b - c.r) / d + 2.0;\n" +
            "        else h = (c.r - c.g) / d + 4.0;\n" +
            "        h *= 60.0;\n" +
            "    }\n" +
            "    return vec3(h, s, l);\n" +
            "}\n" +
            "vec3 hsl2rgb(vec3 hsl) {\n" +
            "    float c = (1.0 - abs(2.0 * hsl.z - 1.0)) * hsl.y;\n" +
            "    float hp = mod(hsl.x, 360.0) / 60.0; float x = c * (1.0 - abs(mod(hp, 2.0) - 1.0));\n" +
            "    vec3 rgb = hp < 1.0 ? vec3(c, x, 0.0) : hp < 2.0 ? vec3(x, c, 0.0) : hp < 3.0 ? vec3(0.0, c, x)\n" +
            "            : hp < 4.0 ? vec3(0.0, x, c) : hp < 5.0 ? vec3(x, 0.0, c) : vec3(c, 0.0, x);\n" +
            "    return rgb + vec3(hsl.z - c / 2.0);\n" +
            "}\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 hsl = rgb2hsl(color.rgb);\n" +
            "    float dh = 0.0; float ds = 0.0; float dl = 0.0;\n" +
            "    for (int i = 0; i < 8; i++) {\n" +
            "        float dist = abs(mod(hsl.x - centers[i] + 180.0, 360.0) - 180.0);\n" +
            "        float w = clamp(1.0 - dist / 45.0, 0.0, 1.0);\n" +
            "        dh += w * hueShift[i]; ds += w * satShift[i]; dl += w * lumShift[i];\n" +
            "    }\n" +
            "    hsl.x += dh * 0.3;\n" +
            "    hsl.y = clamp(hsl.y * (1.0 + ds / 100.0), 0.0, 1.0);\n" +
            "    hsl.z = clamp(hsl.z + dl / 400.0 * hsl.y, 0.0, 1.0);\n" +
            "    gl_FragColor = vec4(hsl2rgb(hsl), color.a);\n" +
            "}\n";

    private static final int RED = 0, ORANGE = 1, YELLOW = 2, GREEN = 3, AQUA = 4, BLUE = 5, PURPLE = 6, MAGENTA = 7;
    /** The middle hue of each range, in degrees. */
    private static final float[] CENTERS = {0f, 30f, 60f, 120f, 180f, 240f, 270f, 300f};
    private final float[][] shifts = new float[3][8];
    private final int[] locations = new int[3];
    private int centersLocation;

    public BrightnessFilter() {
        super(NO_FILTER_VERTEX_SHADER, SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        locations[0] = GLES20.glGetUniformLocation(getProgram(), "hueShift");
        locations[1] = GLES20.glGetUniformLocation(getProgram(), "satShift");
        locations[2] = GLES20.glGetUniformLocation(getProgram(), "lumShift");
        centersLocation = GLES20.glGetUniformLocation(getProgram(), "centers");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setFloatArray(centersLocation, CENTERS);
        for (int kind = 0; kind < 3; kind++) {
            setFloatArray(locations[kind], shifts[kind]);
        }
    }

    private void set(int kind, int colour, float value) {
        shifts[kind][colour] = value;
        if (isInitialized()) {
            setFloatArray(locations[kind], shifts[kind]);
        }
    }

    public void setRedHue(float v) { set(0, RED, v); }
    public void setRedSaturation(float v) { set(1, RED, v); }
    public void setRedLuminance(float v) { set(2, RED, v); }
    public void setOrangeHue(float v) { set(0, ORANGE, v); }
    public void setOrangeSaturation(float v) { set(1, ORANGE, v); }
    public void setOrangeLuminance(float v) { set(2, ORANGE, v); }
    public void setYellowHue(float v) { set(0, YELLOW, v); }
    public void setYellowSaturation(float v) { set(1, YELLOW, v); }
    public void setYellowLuminance(float v) { set(2, YELLOW, v); }
    public void setGreenHue(float v) { set(0, GREEN, v); }
    public void setGreenSaturation(float v) { set(1, GREEN, v); }
    public void setAquaHue(float v) { set(0, AQUA, v); }
    public void setAquaSaturation(float v) { set(1, AQUA, v); }
    public void setAquaLuminance(float v) { set(2, AQUA, v); }
    public void setBlueHue(float v) { set(0, BLUE, v); }
    public void setBlueSaturation(float v) { set(1, BLUE, v); }
    public void setPurpleHue(float v) { set(0, PURPLE, v); }
    public void setPurpleSaturation(float v) { set(1, PURPLE, v); }
    public void setPurpleLuminance(float v) { set(2, PURPLE, v); }
    public void setMagentaHue(float v) { set(0, MAGENTA, v); }
    public void setMagentaSaturation(float v) { set(1, MAGENTA, v); }
    public void setMagentaLuminance(float v) { set(2, MAGENTA, v); }
}
