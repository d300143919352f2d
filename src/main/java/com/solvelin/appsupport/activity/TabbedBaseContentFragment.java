package com.solvelin.appsupport.activity;

/**
 * Content fragment hosting BaseTabItem tabs; the items take their activity from it.
 */
public class TabbedBaseContentFragment<
		TI extends BaseTabItem<?>,
		APP extends BaseApplication,
		ACT extends TabbedContentBaseActivity<?, ?, ?, ?, ?>>
	extends BaseContentFragment<APP, ACT>
{
}
