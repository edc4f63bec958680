# Gateway startup script of the project "demo": runs the report Sales in every format the
# module accepts and writes each file into the folder "out" beside the settings.
import os
folder = os.path.join(os.getcwd(), "out")
if not os.path.isdir(folder):
    os.makedirs(folder)
for fileType in ["pdf", "html", "csv", "rtf", "xlsx", "xls", "jpeg", "png", "xml"]:
    data = system.report.executeReport(path="Sales", project="demo", parameters={"area": "West"}, fileType=fileType)
    out = open(os.path.join(folder, "Sales." + fileType), "wb")
    out.write(data)
    out.close()
print "Sales written in every format to", folder

# Distribute the report once with each action that needs no server of its own.
system.report.executeAndDistribute(path="Sales", project="demo", action="save",
    actionSettings={"path": os.path.join(folder, "saved"), "fileName": "sales-distributed", "format": "csv"})
system.report.executeAndDistribute(path="Sales", project="demo", action="print", actionSettings={"copies": 2})
