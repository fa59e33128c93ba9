/*
 * Animates floats along a back-style ease-out curve.
 */
package app.ui2;

import android.animation.TypeEvaluator;

public class ElasticEvaluator implements TypeEvaluator<Float> {
    float progress = 0;

    // 再现了弹性特效
    public Float easeOutBack(float currentTime, float startValue,
                             float changeValue, float duration) {
        float time = currentTime / duration - 1;
        float elasticTimes = time * time
                * (2.70158f * time + 1.70158f) + 1;
        return changeValue * elasticTimes + startValue;
    }

    public Float evaluate(float fraction, Float startValue, Float endValue) {
        // With t = fraction - 1 the result is start + change*(t²(2.70158t+1.70158)+1), so fraction
        // 0 gives start and 1 gives end; progress must be set nonzero first, as 0/0 yields NaN.
        return easeOutBack(fraction * progress, startValue, endValue - startValue,
                progress);
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }
}
