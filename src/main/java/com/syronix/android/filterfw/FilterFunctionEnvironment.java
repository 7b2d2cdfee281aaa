/*
 * Builds FilterFunction objects by creating a filter of the given class through the shared
 * FilterFactory, initializing it from the parameters and binding it to this environment's context.
 */
package com.syronix.android.filterfw;

import com.syronix.android.filterfw.core.Filter;
import com.syronix.android.filterfw.core.FilterFactory;
import com.syronix.android.filterfw.core.FilterFunction;
import com.syronix.android.filterfw.core.FrameManager;

public class FilterFunctionEnvironment extends MffEnvironment {

  public FilterFunctionEnvironment() {
    super(null);
  }

  public FilterFunctionEnvironment(FrameManager frameManager) {
    super(frameManager);
  }

  public FilterFunction createFunction(Class filterClass, Object... parameters) {
    // For a class whose simple name is Blur, the filter is named FilterFunction(Blur).
    String filterName = "FilterFunction(" + filterClass.getSimpleName() + ")";
    Filter filter = FilterFactory.sharedFactory().createFilterByClass(filterClass, filterName);
    filter.initWithAssignmentList(parameters);
    return new FilterFunction(getContext(), filter);
  }
}
