package com.welrovel.tnmap;

public abstract class KalmanFilter
{
    /**
     * Runs one scalar filter step per component, using only row 0 of p. The return value cycles 0,
     * 1, 0, and a first call with -1 returns 0.
     */
    protected static int kalmanUpdate(
            float[][] p, // Starts with and updates an error matrix
            int idx, // -1 for first call only, then alternate 0 and 1
            float[] in, // New input data
            float[] q, // Output, starts with old data
            int dim // Vector dimension
    )
    {
        float k, t;
        t = 16f; // Measurement uncertainty

        // Index for the next call: alternates between 0 and 1.
        int next = (idx + 1) & 1;

        // First time: just copy the input to the output.
        if (idx == -1)
        {
            for (int i = 0; i < dim; i++)
            {
                q[i] = in[i];
                p[0][i] = t;
            }
        }
        else
        {
            for (int i = 0; i < dim; i++)
            {
                // Example: with p = 16, k = 16 / 272 ≈ 0.059, so the output moves about 6% toward
                // the input. p then becomes 16 + 0.941 × 16 ≈ 31.06.
                k = p[0][i] / (p[0][i] + 256); // 256 = input uncertainty
                q[i] = q[i] + k * (in[i] - q[i]);
                p[0][i] = t + (1 - k) * p[0][i];
            }
        }
        return next;
    }
}
