/*
 * Steps kalmanUpdate on a two-value state with one variance cell. The first call copies the input
 * into q, sets the variance to 16 and returns 0. A jump of 272 in the first value moves it and
 * returns 1. An input equal to the new state returns 0.
 */
package com.welrovel.tnmap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KalmanFilterTest {
    @Test
    public void firstCallCopiesThenEachStepMovesTowardTheInput() {
        float[][] p = new float[1][2];
        float[] q = new float[2];

        assertEquals(0, KalmanFilter.kalmanUpdate(p, -1, new float[] {1f, -2f}, q, 2));
        assertEquals(1f, q[0], 0f);
        assertEquals(-2f, q[1], 0f);
        assertEquals(16f, p[0][0], 0f);

        assertEquals(1, KalmanFilter.kalmanUpdate(p, 0, new float[] {273f, -2f}, q, 2));
        assertEquals(1f + 16f, q[0], 1e-4f); // k = 16 / 272
        assertEquals(-2f, q[1], 0f);
        assertEquals(16f + (256f / 272f) * 16f, p[0][0], 1e-4f);

        assertEquals(0, KalmanFilter.kalmanUpdate(p, 1, new float[] {17f, -2f}, q, 2));
    }
}
