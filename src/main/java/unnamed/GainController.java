/*
 * Applies automatic gain in place to a frame of 16-bit PCM samples and keeps running statistics.
 * Each call measures the frame peak and smooths it into avgLevel. It then picks a target gain that
 * brings that level to 16384 and ramps from the previous gain toward the target. Samples above
 * 24576 are soft-limited. The gain field carries over between calls, while maxInputPeak,
 * maxOutputPeak and maxGain only ever grow.
 */
package unnamed;

public final class GainController {
   public double avgLevel;
   public double gain;
   public double maxGain;
   public int maxInputPeak;
   public int maxOutputPeak;

   // Automatic gain control over up to 320 samples, with a soft limiter above 24576.
   public final void process(short[] buf) {
      int n = Math.min(320, buf.length);
      int peak = 0;

      for (int i = 0; i < n; i++) {
         int v = Math.abs(buf[i]);
         if (v > peak) peak = v;
      }

      if (peak > this.maxInputPeak) this.maxInputPeak = peak;
      // A rising peak is tracked quickly and a falling one slowly; for example, avgLevel 1000 and
      // peak 5000 give 1000 + 4000 × 0.8647 ≈ 4459.
      double k = peak > this.avgLevel ? 0.8646647167633873 : 0.019801326693244747;
      this.avgLevel += (peak - this.avgLevel) * k;
      double start = this.gain;
      double g;
      // If the level is at or below 103.6, or the frame is silent, the gain stays where it was;
      // otherwise it is set from the larger of peak and level, e.g. 4000 gives 16384/4000 ≈ 4.1,
      // clamped to the range 1 to about 15.85.
      if (!(this.avgLevel <= 103.6) && peak != 0) {
         double hi = peak > this.avgLevel ? peak : this.avgLevel;
         g = 16384.0 / hi;
         if (g > 15.848931924611135) g = 15.848931924611135;
         if (g < 1.0) g = 1.0;
      } else {
         g = start;
      }

      // Gain 4 with peak 8000 would reach 32000, so the start is cut to 24576/8000 = 3.072, but
      // never below 1 or below the target.
      if (peak > 0 && start * peak > 24576.0) {
         start = 24576.0 / peak;
         if (start < 1.0) start = 1.0;
         if (start < g) start = g;
      }

      // Gain drops are ramped over half the frame, rises over the whole frame
      int ramp = g < start ? (n + 1) / 2 : n;
      double step = (g - start) / ramp;

      for (int j = 0; j < n; j++) {
         int next = j + 1;
         // The gain moves linearly from start to g and holds g from sample ramp onward.
         double sampleGain = next >= ramp ? g : next * step + start;

         double a = buf[j] * sampleGain;
         double magnitude = a < 0.0 ? -a : a;
         if (magnitude > 24576.0) {
            if (!(magnitude <= 24576.0)) {
               // Amplitudes above the knee approach 32767 asymptotically; for example, 32767 maps
               // to 24576 + 8191 × 0.5 = 28671.5.
               double over = (magnitude - 24576.0) / 8191.0;
               magnitude = 24576.0 + 8191.0 * (over / (over + 1.0));
            }

            a = a < 0.0 ? -magnitude : magnitude;
         }

         // Rounds half up, then clamps to the short range.
         int s = (int)Math.floor(a + 0.5);
         if (s > 32767) s = 32767;
         else if (s < -32768) s = -32768;
         buf[j] = (short)s;
         int outMagnitude = s < 0 ? -s : s;
         if (outMagnitude > this.maxOutputPeak) this.maxOutputPeak = outMagnitude;
      }

      this.gain = g;
      if (g > this.maxGain) this.maxGain = g;
   }
}
