# Redmine configuration that IntegracaoKayakoRedmine's constants name. hosts/start.sh runs it with
# `rails runner`; running it again leaves the same records.
def with_id(klass, id, attributes)
  record = klass.find_by(id: id) || klass.new
  record.id = id
  record.assign_attributes(attributes)
  record.save!
  record
end

Setting.rest_api_enabled = '1'
admin = User.find_by_login('admin')
unless Token.exists?(user_id: admin.id, action: 'api', value: ENV.fetch('REDMINE_API_KEY'))
  Token.create!(user: admin, action: 'api').update_column(:value, ENV.fetch('REDMINE_API_KEY'))
end
unless User.find_by_login('suporte')
  user = User.new(firstname: 'Suporte', lastname: 'Kayako', mail: ENV.fetch('REDMINE_WATCHER_MAIL'))
  user.login = 'suporte'
  user.password = user.password_confirmation = 'suporte123'
  user.save!
end

{ 1 => ['Novo', false], 5 => ['Fechado', true], 7 => ['Cancelado', true], 9 => ['Em Andamento', false],
  13 => ['Suporte', false] }.each do |id, (name, closed)|
  with_id(IssueStatus, id, name: name, is_closed: closed)
end
tracker = with_id(Tracker, 1, name: 'Defeito', default_status_id: 1)
{ 4 => 'Normal', 6 => 'Urgente', 43 => 'Baixa' }.each do |id, name|
  with_id(IssuePriority, id, name: name, is_default: id == 4, active: true)
end
role = Role.find_by(name: 'Desenvolvedor') || Role.create!(name: 'Desenvolvedor', permissions: [:view_issues])
[1, 5, 7, 9, 13].permutation(2).each do |from, to|
  WorkflowTransition.find_or_create_by!(tracker_id: 1, role_id: role.id, old_status_id: from, new_status_id: to)
end

sistemas = with_id(ProjectCustomField, 35, name: 'Sistemas', field_format: 'string')
{ 1 => ['Ciclo', 'string'], 13 => ['Programa', 'string'], 16 => ['Severidade', 'string'],
  34 => ['Versão Corrigida', 'version'], 36 => ['Nr. Portal', 'string'], 42 => ['Cliente', 'string'],
  46 => ['Versão Afetada', 'string'], 48 => ['Ordem', 'int'], 60 => ['Documentação', 'text'],
  61 => ['Distribuição', 'string'] }.each do |id, (name, format)|
  with_id(IssueCustomField, id, name: name, field_format: format, is_for_all: true, trackers: [tracker],
                                multiple: id == 34)
end

{ 'proj-csw' => [1, 'CSW', 227, '2.5.10'], 'proj-des-csw-util' => [134, 'UTL/CMP', 299, '1.4.2'] }
  .each do |key, (id, sistema, version_id, version_name)|
  project = with_id(Project, id, identifier: key, name: key, is_public: true, trackers: [tracker],
                                 enabled_module_names: ['issue_tracking'])
  project.custom_field_values = { sistemas.id.to_s => sistema }
  project.save!
  with_id(Version, version_id, project: project, name: 'Indefinida')
  Version.find_or_create_by!(project: project, name: version_name)
end
