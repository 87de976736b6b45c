/*
 * Detects a side-to-side shake from acceleration events and reports it to a ShakeHandler. start
 * registers for a sensor, and each event is added to a time window of samples classed by x-axis
 * acceleration. Once the window holds enough strong pushes in both directions, the samples are
 * cleared and the handler is called. stop unregisters and empties the window, and a later start
 * registers again. Samples sit in a linked queue backed by a free-list pool, so steady sensor
 * traffic reuses objects.
 */
package com.telraria.bailataan.listeners;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.telraria.bailataan.interfaces.ShakeHandler;

public class ShakeListener implements SensorEventListener {

    /**
     * A sample counts as accelerating when |x| exceeds this many m/s², compared as squares: 13 *
     * 13 = 169, so x = 14 (196) counts and x = 13 does not.
     */
    private static final int mAccelerationThreshold = 13;

    private final ShakeHandler mHandler;

    private final int mSensorType;

    private final int mSensorDelay;

    private Sensor mAccelerometer;

    private SensorManager mSensorManager;

    private final AccelerationSamples mSamples = new AccelerationSamples();

    public ShakeListener(ShakeHandler handler, int sensorType, int sensorDelay) {
        mHandler = handler;
        mSensorType = sensorType;
        mSensorDelay = sensorDelay;
    }

    public void start(SensorManager sensorManager) {
        // Calling start while registered does nothing; if the device has no sensor of mSensorType,
        // the field stays null and a later start tries again.
        if (mAccelerometer == null) {
            Sensor accelerometer = sensorManager.getDefaultSensor(mSensorType);

            mAccelerometer = accelerometer;

            if (accelerometer != null) {
                mSensorManager = sensorManager;

                sensorManager.registerListener(this, accelerometer, mSensorDelay);
            }
        }
    }

    public void stop() {
        if (mAccelerometer == null) {
            return;
        }

        mSamples.clear();

        mSensorManager.unregisterListener(this, mAccelerometer);

        mSensorManager = null;

        mAccelerometer = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;

        // Only linear-acceleration events are sampled, so mSensorType must be
        // Sensor.TYPE_LINEAR_ACCELERATION for a shake to ever be seen.
        if (sensor.getType() != Sensor.TYPE_LINEAR_ACCELERATION) {
            return;
        }

        mSamples.add(event);

        if (mSamples.isShaking()) {
            // Clearing after a shake means the next detection needs a fresh window spanning at
            // least MIN_WINDOW_SIZE.
            mSamples.clear();

            mHandler.onShakeDetected();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Don't care.
    }

    private static class AccelerationSamples {

        /**
         * Timestamps are SensorEvent nanoseconds: samples older than 0.5 s are purged, and a shake
         * needs at least 0.25 s between oldest and newest, since the shift halves 500,000,000.
         */
        private static final long MAX_WINDOW_SIZE = 500000000;
        private static final int MIN_QUEUE_SIZE = 4;
        private static final long MIN_WINDOW_SIZE = MAX_WINDOW_SIZE >> 1;

        private final AccelerationSamplePool pool = new AccelerationSamplePool();
        private int acceleratingLeftCount;
        private int acceleratingRightCount;
        private AccelerationSample newest;
        private AccelerationSample oldest;
        private int sampleCount;

        void add(SensorEvent event) {
            final long now = event.timestamp;
            final boolean accelerating = isAccelerating(event);
            final boolean right = isRight(event);

            purge(now - MAX_WINDOW_SIZE);

            AccelerationSample sample = pool.acquire();

            sample.timestamp = now;
            sample.accelerating = accelerating;
            sample.right = right;
            sample.next = null;

            if (newest != null) {
                newest.next = sample;
            }

            newest = sample;

            if (oldest == null) {
                oldest = sample;
            }

            sampleCount++;

            if (accelerating) {
                if (sample.right) {
                    acceleratingRightCount++;
                } else {
                    acceleratingLeftCount++;
                }
            }
        }

        void clear() {
            while (oldest != null) {
                AccelerationSample next = oldest.next;

                pool.release(oldest);

                oldest = next;
            }

            newest = null;

            sampleCount = 0;

            acceleratingRightCount = 0;

            acceleratingLeftCount = 0;
        }

        void purge(long cutoffTimestamp) {
            // At least MIN_QUEUE_SIZE samples are kept even when stale. The subtraction compares
            // timestamps without relying on their absolute size.
            while (sampleCount >= MIN_QUEUE_SIZE
                    && oldest != null
                    && cutoffTimestamp - oldest.timestamp > 0) {

                AccelerationSample sample = oldest;

                if (sample.accelerating) {
                    if (sample.right) {
                        acceleratingRightCount--;
                    } else {
                        acceleratingLeftCount--;
                    }
                }

                sampleCount--;

                if ((oldest = sample.next) == null) {
                    newest = null;
                }

                pool.release(sample);
            }
        }

        boolean isShaking() {
            // Worked example: with 8 samples, at least 2 must push right, 2 must push left and 4
            // must be accelerating in total. With 10 samples the limits are 2, 2 and 5, because
            // the shifts round down.
            return newest != null
                    && oldest != null
                    && newest.timestamp - oldest.timestamp >= MIN_WINDOW_SIZE
                    && acceleratingRightCount >= (sampleCount >> 2)
                    && acceleratingLeftCount >= (sampleCount >> 2)
                    && (acceleratingRightCount + acceleratingLeftCount) >= (sampleCount >> 1);
        }

        private boolean isAccelerating(SensorEvent event) {
            float ax = event.values[0];

            return ax * ax > (mAccelerationThreshold * mAccelerationThreshold);
        }

        private boolean isRight(SensorEvent event) {
            return event.values[0] > 0;
        }
    }

    private static class AccelerationSample {
        boolean accelerating;
        AccelerationSample next;
        boolean right;
        long timestamp;
    }

    private static class AccelerationSamplePool {
        private AccelerationSample head;

        /**
         * Reuses a released sample when one is free and allocates otherwise, so the caller must
         * overwrite every field, which add does, including next.
         */
        AccelerationSample acquire() {
            AccelerationSample sample = head;

            if (sample == null) {
                sample = new AccelerationSample();
            } else {
                head = sample.next;
            }

            return sample;
        }

        void release(AccelerationSample sample) {
            // Released samples are chained through their own next field, so a sample must no
            // longer be linked in the queue once it is released.
            sample.next = head;

            head = sample;
        }
    }
}
