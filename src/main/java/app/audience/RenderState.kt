package app.audience

/** What [Template.render] gives: a [Rendered] URL or the [Unresolvable] slot. */
interface RenderState

typealias RenderedResult = Rendered
