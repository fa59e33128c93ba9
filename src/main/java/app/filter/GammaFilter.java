package app.filter;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Gamma on a slider of -100 (gamma 2, darker) to 100 (gamma 0.5, lighter), mixed in at an
 * intensity of 0 to 100 percent.
 */
public class GammaFilter extends GPUImageFilter {
    private static final String SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform lowp float gamma;\n" +
            "uniform lowp float intensity;\n" +
            "void main() {\n" +
            "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = vec4(mix(color.rgb, pow(color.rgb, vec3(gamma)), intensity), color.w);\n" +
            "}\n";
    private int gammaLocation;
    private int intensityLocation;
    private float gamma;
    private float intensity = 100f;

    public GammaFilter() {
        super(NO_FILTER_VERTEX_SHADER, SHADER);
    }

    public void setGamma(float value) {
        gamma = value;
        if (isInitialized()) {
            setFloat(gammaLocation, gamma >= 0 ? 1f - gamma / 200f : 1f - gamma / 100f);
        }
    }

    public void setIntensity(float value) {
        intensity = value;
        if (isInitialized()) {
            setFloat(intensityLocation, intensity / 100f);
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        gammaLocation = GLES20.glGetUniformLocation(getProgram(), "gamma");
        intensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setGamma(gamma);
        setIntensity(intensity);
    }
}
