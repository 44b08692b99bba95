/*
 * Subclass of BaseComponent that adds no members or behavior of its own.
 */
package com.garnonia.zhifu.wallet.activity.tool;

import com.garnonia.zhifu.wallet.activity.request.image.base.BaseComponent;

public class ToolBase extends BaseComponent {
}
