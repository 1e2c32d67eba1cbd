package apps.jimdavislabs.battlepal;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Accelerometer listener that reports a shake: MIN_MOVEMENTS readings whose force, beyond gravity,
 * exceeds MIN_FORCE, all within MAX_SHAKE_DURATION of the first one.
 */
public class ShakeEventListener implements SensorEventListener
{
	/** Force in m/s^2 beyond gravity that counts as one movement; a phone lying still gives 0. */
	private static final float MIN_FORCE = 10f;
	private static final int MIN_MOVEMENTS = 3;
	/** Milliseconds from the first movement within which the others must follow. */
	private static final long MAX_SHAKE_DURATION = 1000;

	private OnShakeListener shakeListener;
	/**
	 * Meaningful only while moveCount is above 0.
	 */
	private long firstMoveTime;
	private int moveCount;

	public interface OnShakeListener
	{
		public void onShake();
	}

	public void setOnShakeListener(OnShakeListener listener)
	{
		shakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// Lying still gives about 9.81 - 9.81 = 0. A reading of (20, 0, 0) gives 20 - 9.81 =
		// 10.19, just over MIN_FORCE. Free fall gives at most 9.81, so it never counts.
		float force = Math.abs((float)Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH);

		if (force > MIN_FORCE)
		{
			// uptimeMillis never jumps with a wall-clock change, which keeps the gap check steady.
			long now = SystemClock.uptimeMillis();
			// A movement too long after the first one starts a new shake.
			if (moveCount == 0 || now - firstMoveTime > MAX_SHAKE_DURATION)
			{
				firstMoveTime = now;
				moveCount = 0;
			}
			moveCount++;

			if (moveCount >= MIN_MOVEMENTS)
			{
				// Counting starts over, so shaking on reports again after another MIN_MOVEMENTS.
				moveCount = 0;
				if (shakeListener != null)
				{
					shakeListener.onShake();
				}
			}
		}
	}

	/**
	 * Accuracy changes leave the shake count as it is.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
}
