package com.qualetra.onechartpatient.scenes.findcare.models
