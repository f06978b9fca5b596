package com.drasanix.pagedt.mnn

/**
 * Types of forward for the interpreter.
 */
enum class MNNForwardType(val type: Int) {
    /**
     * The codes are sparse (0, 3, 4, 6, 7), so use type and never ordinal.
     */
    FORWARD_CPU(0),
    FORWARD_OPENCL(3),
    FORWARD_AUTO(4),
    FORWARD_OPENGL(6),
    FORWARD_VULKAN(7);
}
