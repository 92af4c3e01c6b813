package com.alvelio.viss.fragment;

import com.alvelio.viss.base.CustomWebViewFragment;

/**
 * Shows the survey page given under "url" (CustomWebViewFragment.KEY_URL) in the web view.
 */
public class SurveyFragment extends CustomWebViewFragment {
}
