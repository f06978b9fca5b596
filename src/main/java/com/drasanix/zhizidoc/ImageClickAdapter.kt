/*
 * Wraps an ImageClickHandler in a DoubleClickListener, adding no behaviour of its own.
 */
package com.drasanix.zhizidoc

import click.DoubleClickListener

class ImageClickAdapter(handler: ImageClickHandler) : DoubleClickListener(handler) {}
