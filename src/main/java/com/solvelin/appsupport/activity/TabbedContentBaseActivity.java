package com.solvelin.appsupport.activity;

import com.solvelin.appsupport.activity.state.BaseActivityState;

/**
 * Content activity whose fragment shows tabs (items of type TI).
 */
public abstract class TabbedContentBaseActivity<
		APP extends BaseApplication<?>,
		F extends BaseContentFragment<?, ?>,
		DF extends BaseDrawerFragment<?>,
		AS extends BaseActivityState,
		TI extends BaseTabItem<?>>
	extends ContentBaseActivity<APP, F, DF, AS>
{
}
