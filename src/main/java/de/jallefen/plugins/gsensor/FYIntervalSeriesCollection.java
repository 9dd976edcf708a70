package de.jallefen.plugins.gsensor;

import org.jfree.data.xy.YIntervalSeriesCollection;

/**
 * The {@link FYIntervalSeries} of a chart plot; the owner tells the chart when to redraw.
 */
public class FYIntervalSeriesCollection extends YIntervalSeriesCollection 
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param pSeries    the index of the series
	 * @return the series at that index.
	 */
	@Override
	public FYIntervalSeries getSeries(int pSeries) {
		return (FYIntervalSeries) super.getSeries(pSeries);
	}

	/**
	 * Tells the chart that the series changed, so it draws them anew.
	 */
	@Override
	public void fireDatasetChanged() {
		super.fireDatasetChanged();
	}
}
