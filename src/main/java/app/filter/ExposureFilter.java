/*
 * Brightens or darkens an image on the GPU by an exposure value, using a pass-through vertex
 * shader and a custom fragment shader. The value is kept in a field and sent to the shader's
 * exposure uniform. The uniform location is looked up in onInit, and onInitialized sends the
 * stored value again, so a value set before the program exists still takes effect.
 */
package app.filter;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class ExposureFilter extends GPUImageFilter {
    private int exposureLocation;
    private float exposure;

    public ExposureFilter() {
        // The default 1.0 gives normExposure 0.2 and threshold x of about 0.414, so images are
        // mildly brightened.
        this(1.0f);
    }

    public ExposureFilter(float exposure) {
        // The shader divides exposure by 5. At or below 0 it scales rgb by 2^(norm*2.7), so
        // exposure -5 multiplies by about 0.15. Above 0 it picks a threshold x that falls from 0.5
        // at norm 0 to 0.2 at 0.7 and 0.12 at 1, then maps each channel piecewise linearly,
        // sending x to 1-x and 1 to 1. For example, at exposure 5 (x 0.12) a channel at 0.06
        // becomes 0.44. Alpha is unchanged.
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", "//0~0.7  0.5~0.2  0.7~1 0.2~0.12\n" +
                " precision highp float;\n" +
                " \n" +
                " varying highp vec2 textureCoordinate;\n" +
                " \n" +
                " uniform sampler2D inputImageTexture;\n" +
                " uniform highp float exposure;\n" +
                " \n" +
                " void main()\n" +
                "{\n" +
                "    highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    //\n" +
                "    float normExposure = exposure / 5.0;\n" +
                "    if(normExposure <= 0.0){\n" +
                "        gl_FragColor = vec4(textureColor.rgb * pow(2.0, normExposure*2.7), textureColor.w);\n" +
                "    }else{\n" +
                "        float x;\n" +
                "        if(normExposure <= 0.7){\n" +
                "            x = 0.5 + (0.2-0.5)/(0.7)*normExposure;\n" +
                "        }else{\n" +
                "            x = 0.2 + (0.12-0.2)/(1.0-0.7)*(normExposure - 0.7);\n" +
                "        }\n" +
                "        float y = 1.0 - x;\n" +
                "        float r = textureColor.r;\n" +
                "        float g = textureColor.g;\n" +
                "        float b = textureColor.b;\n" +
                "        if(r < x){\n" +
                "            r = r * y / x;\n" +
                "        }else{\n" +
                "            r = y + (1.0-y)/(1.0-x)*(r-x);\n" +
                "        }\n" +
                "        if(g < x){\n" +
                "            g = g * y / x;\n" +
                "        }else{\n" +
                "            g = y + (1.0-y)/(1.0-x)*(g-x);\n" +
                "        }\n" +
                "        if(b < x){\n" +
                "            b = b * y / x;\n" +
                "        }else{\n" +
                "            b = y + (1.0-y)/(1.0-x)*(b-x);\n" +
                "        }\n" +
                "        gl_FragColor = vec4(r, g, b, textureColor.w);\n" +
                "    }\n" +
                "}\n");
        // Kept so onInitialized() can send it once the uniform location is known.
        this.exposure = exposure;
    }

    public void setExposure(float exposure) {
        this.exposure = exposure;
        // exposureLocation stays 0 until onInit() has run.
        setFloat(exposureLocation, exposure);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Looked up only after super.onInit, because the shader program exists only from then on.
        exposureLocation = GLES20.glGetUniformLocation(getProgram(), "exposure");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Re-sends the stored value after the parent's onInitialized().
        setExposure(exposure);
    }
}
