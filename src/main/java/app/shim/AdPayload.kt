package app.shim

/** A loaded ad's result, as handed to [Wrapper.e]. */
class AdPayload
