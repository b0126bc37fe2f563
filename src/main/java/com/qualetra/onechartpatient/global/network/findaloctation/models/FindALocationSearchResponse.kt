package com.qualetra.onechartpatient.global.network.findaloctation.models
