package app.audience

internal enum class DeviceClass { PHONE_CLASS, TABLET_CLASS }
