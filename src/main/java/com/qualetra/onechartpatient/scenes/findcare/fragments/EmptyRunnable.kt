package com.qualetra.onechartpatient.scenes.findcare.fragments

/**
 * Placeholder runnable used before any search has been scheduled
 * */
val EmptyRunnable = Runnable {}
