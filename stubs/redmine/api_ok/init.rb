# Stand-in plugin, not part of Redmine: Redmine 5 answers an API update or a new watcher with
# 204 No Content, which redmine-java-api 1.25 cannot read; this makes it answer 200, as the
# Redmine of that API did. hosts/start.sh copies it into Redmine's plugins folder.
Redmine::Plugin.register :api_ok do
  name 'API 200 OK'
  version '1.0'
end

ApplicationController.class_eval do
  def render_api_ok
    render_api_head :ok
  end
end
