package com.telraria.bailataan;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Shake event listener
 */
@SuppressWarnings("unused")
public class ShakeListener implements SensorEventListener {

    /**
     * Acceleration threshold along the x axis (m/s^2)
     */
    private static final int mAccelerationThreshold = 13;

    /**
     * sensor type
     */
    private final int mSensorType;

    /**
     * sensor delay
     */
    private final int mSensorDelay;

    /**
     * sensor manager for this listener
     */
    private SensorManager mSensorManager;

    /**
     * sensor being used by this listener
     */
    private Sensor mAccelerometer;

    /**
     * shares device shake events
     */
    private final ShakeHandler mHandler;

    /**
     * recent acceleration samples
     */
    private final AccelerationSamples mSamples = new AccelerationSamples();

    /**
     * Shake event listener
     *
     * @param handler shares device shake events
     */
    public ShakeListener(final ShakeHandler handler, final int type, final int delay) {
        // onSensorChanged ignores every sensor type except linear acceleration, so shakes are only
        // reported when type is that sensor type.
        mHandler = handler;
        mSensorType = type;
        mSensorDelay = delay;
    }

    /**
     * Start listening to the shake events
     *
     * @param sensorManager system sensor manager
     */
    public void start(final SensorManager sensorManager) {
        // Repeated start calls do nothing while a sensor is registered, which prevents double
        // registration.
        if (mAccelerometer != null) return;
        final Sensor sensor = sensorManager.getDefaultSensor(mSensorType);
        mAccelerometer = sensor;
        // If the device lacks the sensor, nothing is registered and stop() stays a no-op. start
        // may be called again later.
        if (mAccelerometer != null) {
            mSensorManager = sensorManager;
            sensorManager.registerListener(this, sensor, mSensorDelay);
        }
    }

    /**
     * Stop listening to the shake events
     */
    public void stop() {
        // mSensorManager is only set together with mAccelerometer, so this guard also keeps it
        // non-null below.
        if (mAccelerometer == null) return;
        // Samples are cleared so a later start does not mix in stale readings.
        mSamples.clear();
        mSensorManager.unregisterListener(this, mAccelerometer);
        mSensorManager = null;
        mAccelerometer = null;
    }

    /**
     * Called when there is a new sensor event.
     * Only linear acceleration events are evaluated; accuracy is ignored.
     *
     * @param event holds the new sensor event
     */
    @Override
    public void onSensorChanged(final SensorEvent event) {
        // Accuracy is ignored. Every event of the matching type is sampled.
        if (event.sensor.getType() != Sensor.TYPE_LINEAR_ACCELERATION) return;
        mSamples.add(event);
        if (mSamples.isShaking()) {
            // The window is emptied after a detection so the same samples cannot trigger a second
            // report on the next event.
            mSamples.clear();
            mHandler.onShakeDetected();
        }
    }

    /**
     * Called when the accuracy of the registered sensor has changed.
     * This method intentionally does nothing.
     *
     * @param sensor   the sensor whose accuracy is changing
     * @param accuracy the new accuracy of this sensor
     */
    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
        // Do nothing.
    }

    /**
     * Represents a short series of acceleration samples. This class implements an
     * optimized sliding window able to quickly determine if the device is currently shaking.
     */
    private static class AccelerationSamples {

        // Ideal time window.
        private static final long MAX_WINDOW_SIZE = 500000000; // 0.5 s

        // Minimum acceptable time window.
        private static final long MIN_WINDOW_SIZE = MAX_WINDOW_SIZE >> 1; // 0.25 s

        // Minimum required length of the queue.
        private static final int MIN_QUEUE_SIZE = 4;

        /**
         * Samples form a singly linked queue from oldest to newest. The counters always describe
         * exactly the samples still in the queue.
         */
        private final AccelerationSamplePool pool = new AccelerationSamplePool();

        private AccelerationSample oldest;
        private AccelerationSample newest;
        private int sampleCount;
        private int acceleratingRightCount;
        private int acceleratingLeftCount;

        /**
         * Adds a sample to the queue.
         *
         * @param event acceleration event to add
         */
        void add(final SensorEvent event) {
            // Sensor timestamps are in nanoseconds, matching the window constants.
            final long timestamp = event.timestamp;
            final boolean accelerating = isAccelerating(event);
            final boolean right = isRight(event);

            // Remove old events from the queue.
            purge(timestamp - MAX_WINDOW_SIZE);

            // Add this event to the queue.
            final AccelerationSample sample = pool.acquire();
            sample.timestamp = timestamp;
            sample.accelerating = accelerating;
            sample.right = right;
            // A pooled sample still links to the next pooled entry, so the link is reset before it
            // becomes the queue tail.
            sample.next = null;
            if (newest != null) {
                newest.next = sample;
            }
            newest = sample;
            if (oldest == null) {
                oldest = sample;
            }
            sampleCount += 1;
            if (accelerating) {
                if (sample.right) {
                    acceleratingRightCount += 1;
                } else {
                    acceleratingLeftCount += 1;
                }
            }
        }

        /**
         * Clear all data from queue
         */
        void clear() {
            while (oldest != null) {
                final AccelerationSample sample = oldest;
                // next is read before release, because release overwrites it with the pool link.
                oldest = sample.next;
                pool.release(sample);
            }
            newest = null;
            sampleCount = 0;
            acceleratingRightCount = 0;
            acceleratingLeftCount = 0;
        }

        /**
         * Purge any samples with timestamps older than minimumTimestamp.
         * As long as we have at least MIN_QUEUE_SIZE samples, we'll drop them.
         *
         * @param minimumTimestamp timestamp
         */
        void purge(final long minimumTimestamp) {
            // Dropping stops once fewer than MIN_QUEUE_SIZE remain, so at least three samples
            // always survive. The age check uses a difference instead of < so it stays correct if
            // the long values wrap.
            while (sampleCount >= MIN_QUEUE_SIZE && oldest != null && minimumTimestamp - oldest.timestamp > 0) {
                final AccelerationSample sample = oldest;
                // Counters are decremented with the same rule add() used to increment them,
                // keeping them consistent with the queue.
                if (sample.accelerating) {
                    if (sample.right) {
                        acceleratingRightCount -= 1;
                    } else {
                        acceleratingLeftCount -= 1;
                    }
                }
                sampleCount -= 1;
                oldest = sample.next;
                if (oldest == null) {
                    newest = null;
                }
                pool.release(sample);
            }
        }

        /**
         * Returns true if the queue contains a reasonable number of samples that are spread out across the right time window, and those samples indicate shake motion.
         *
         * @return Returns true if shake happen
         */
        boolean isShaking() {
            // Shaking needs a span of at least 0.25 s. At least a quarter of the samples must push
            // right, a quarter must push left, and half must exceed the threshold. With 12 samples
            // that is 3 right, 3 left and 6 in total.
            return newest != null && oldest != null && newest.timestamp - oldest.timestamp >= MIN_WINDOW_SIZE
                    && acceleratingRightCount >= (sampleCount >> 2) && acceleratingLeftCount >= (sampleCount >> 2)
                    && acceleratingRightCount + acceleratingLeftCount >= (sampleCount >> 1);
        }

        /**
         * Return if the acceleration along the x axis exceeds the threshold
         *
         * @param event acceleration event
         * @return true in case when acceleration indicated
         */
        private boolean isAccelerating(final SensorEvent event) {
            final float ax = event.values[0];
            // Squaring catches both directions without abs(). The bar is 13 * 13 = 169, so ax =
            // -14 gives 196 and counts as accelerating to the left.
            return ax * ax > mAccelerationThreshold * mAccelerationThreshold;
        }

        /**
         * Return if event have direction or not. Look left or right
         *
         * @param event acceleration event
         * @return true in case when acceleration appears to right
         */
        private boolean isRight(final SensorEvent event) {
            // Zero or negative x acceleration counts as left.
            return event.values[0] > 0;
        }

    }

    /**
     * Represents a sample of an acceleration event.
     */
    private static class AccelerationSample {

        /**
         * sample time stamp (based on {@link SensorEvent#timestamp}).
         */
        long timestamp;

        /**
         * true if the acceleration exceeded the threshold.
         */
        boolean accelerating;

        /**
         * true if the acceleration appears to right.
         */
        boolean right;

        /**
         * next sample in the queue or pool.
         */
        AccelerationSample next;

    }

    /**
     * Acceleration samples pool. This lets us re-use the sample samples without having to reallocate.
     */
    private static class AccelerationSamplePool {
        /**
         * Released samples form a stack linked through next, so no extra storage is needed.
         */
        private AccelerationSample head;

        /**
         * @return a sample instance to use.
         */
        AccelerationSample acquire() {
            final AccelerationSample acquired;
            if (head == null) {
                // The pool grows only when empty, so allocation stops once it holds as many
                // samples as the queue has ever needed.
                acquired = new AccelerationSample();
            } else {
                acquired = head;
                head = acquired.next;
            }
            return acquired;
        }

        /**
         * Return a sample to the pool.
         *
         * @param sample recycled sample
         */
        void release(final AccelerationSample sample) {
            sample.next = head;
            head = sample;
        }

    }

}
