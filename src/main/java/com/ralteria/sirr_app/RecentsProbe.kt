package com.ralteria.sirr_app

/// Exposes the activity's [RecentsPrivacy].
interface RecentsProbe { val privacy: RecentsPrivacy }
