package dev.taltebex.ui.library
