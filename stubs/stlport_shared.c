/*
 * Stand-in for stlport_shared, the NDK's STLport C++ runtime. SkreenMe loads it before
 * libskreenme; libskreenme is plain C and needs nothing from it, so this library is empty.
 */
