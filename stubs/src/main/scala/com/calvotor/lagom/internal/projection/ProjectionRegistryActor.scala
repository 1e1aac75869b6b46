// Stand-in for Lagom's projection registry, which cannot be had: the class whose presence makes
// the agent instrument Lagom projections.
package com.calvotor.lagom.internal.projection

class ProjectionRegistryActor
