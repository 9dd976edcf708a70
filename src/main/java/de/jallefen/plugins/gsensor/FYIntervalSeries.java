package de.jallefen.plugins.gsensor;

import org.jfree.data.xy.YIntervalDataItem;
import org.jfree.data.xy.YIntervalSeries;

/**
 * A series of values with a low and a high bound over the time (x = milliseconds), as the G-sensor and the
 * measuring charts plot them. Points are added from the reading threads without telling the chart; the owner
 * redraws it through {@link FYIntervalSeriesCollection#fireDatasetChanged()} when it suits the display.
 */
public class FYIntervalSeries extends YIntervalSeries 
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates an empty series, sorted by time, that takes several values at the same time.
	 * @param pKey    the series' name (the chart's legend)
	 */
	public FYIntervalSeries(Comparable<?> pKey) {
		super(pKey);
	}

	/**
	 * Adds a point without notifying the listeners; the oldest point goes once the maximum item count is reached.
	 * @param pTime     the time in milliseconds
	 * @param pY        the value
	 * @param pYLow     the low bound
	 * @param pYHigh    the high bound
	 */
	public void add(long pTime, double pY, double pYLow, double pYHigh) {
		add(new YIntervalDataItem(pTime, pY, pYLow, pYHigh), false);
	}
}
