package com.quanevan.henna

//Synthetic class
abstract class ExternalSyntheticApiModelOutline3
